import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text laid out in lines of a given width for the scrolling popups and pages. Each line is a box
 * {start, end, colour, row} into the text; groups, entries and options hold the selectable
 * parts, and stay empty for plain text.
 */
final class Banner {
    private String text;
    Vector boxes = new Vector();
    Vector[] groups;
    Vector entries = new Vector();
    Vector options = new Vector();

    Banner(String text, int color, short width) {
        this.text = text;
        int start = 0;
        int row = 0;
        while (start < text.length()) {
            int end = start;
            int lineEnd = text.indexOf('\n', start);
            if (lineEnd == -1) {
                lineEnd = text.length();
            }
            // Takes characters while the line still fits, and at least one so every line advances.
            while (end < lineEnd && (end == start || GameData.smallFont.substringWidth(text, start, end + 1 - start) <= width)) {
                end++;
            }
            boxes.addElement(new int[]{start, end, color, row++});
            start = end < text.length() && text.charAt(end) == '\n' ? end + 1 : end;
        }
    }

    final int lineCount() {
        return boxes.size();
    }

    /** Draws lines first to last (inclusive, clamped to the text); the selected group is not used by plain text. */
    final void drawRows(int x, int y, int first, int last, Graphics g, int selected) {
        for (int row = first; row <= last && row < boxes.size(); row++) {
            int[] box = (int[]) boxes.elementAt(row);
            UiUtil.drawTextWithShadow(text.substring(box[0], box[1]), x, y + (row - first) * GameData.fontHeight, 20, -1, box[2], g);
        }
    }
}
