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
        // Options, written [[id|flags|reply|label]], are taken out of the text; their labels stay, each on lines of its own.
        Vector ranges = new Vector();
        // Options are taken out first, so widths are measured on the plain text and ranges index
        // into it.
        text = readOptions(text, ranges);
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
            // A line ending at '\n' skips it; a line cut for width goes on at the next character.
            // A blank line gives a box whose start equals its end.
            start = end < text.length() && text.charAt(end) == '\n' ? end + 1 : end;
        }
        if (ranges.isEmpty()) {
            return;
        }
        // Group i holds the indexes of the lines that option i's label takes.
        groups = new Vector[ranges.size()];
        for (int i = 0; i < groups.length; i++) {
            int[] range = (int[]) ranges.elementAt(i);
            groups[i] = new Vector();
            for (int line = 0; line < boxes.size(); line++) {
                int lineStart = ((int[]) boxes.elementAt(line))[0];
                // A line belongs to an option when it starts inside the label's range, so a
                // wrapped label groups all its lines.
                if (lineStart >= range[0] && lineStart < range[1]) {
                    groups[i].addElement(new Integer(line));
                }
            }
        }
    }

    /**
     * The text without the option marks; each option adds {index, id} to entries, {flags, reply}
     * to options and the label's {start, end} in the returned text to ranges.
     */
    private String readOptions(String marked, Vector ranges) {
        StringBuffer plain = new StringBuffer();
        int from = 0;
        int open;
        // Each [[ needs three '|' and a ]] after it; otherwise indexOf gives -1 and substring
        // throws.
        while ((open = marked.indexOf("[[", from)) != -1) {
            int close = marked.indexOf("]]", open);
            plain.append(marked.substring(from, open));
            String[] parts = new String[4];
            int field = open + 2;
            for (int i = 0; i < 3; i++) {
                int bar = marked.indexOf('|', field);
                parts[i] = marked.substring(field, bar);
                field = bar + 1;
            }
            parts[3] = marked.substring(field, close);
            // Each label starts on a line of its own.
            if (plain.length() > 0 && plain.charAt(plain.length() - 1) != '\n') {
                plain.append('\n');
            }
            // The id must parse as a short, or parseShort throws NumberFormatException.
            entries.addElement(new short[]{(short) entries.size(), Short.parseShort(parts[0])});
            options.addElement(new String[]{parts[1], parts[2]});
            ranges.addElement(new int[]{plain.length(), plain.length() + parts[3].length()});
            plain.append(parts[3]).append('\n');
            from = close + 2;
        }
        return plain.append(marked.substring(from)).toString();
    }

    final int lineCount() {
        return boxes.size();
    }

    /** Draws lines first to last (inclusive, clamped to the text); the selected group's lines are marked. */
    final void drawRows(int x, int y, int first, int last, Graphics g, int selected) {
        for (int row = first; row <= last && row < boxes.size(); row++) {
            int[] box = (int[]) boxes.elementAt(row);
            // groups is null for plain text; selected must be below the number of options.
            if (selected >= 0 && groups != null && groups[selected].contains(new Integer(row))) {
                g.setColor(7753216);
                g.fillRect(x, y + (row - first) * GameData.fontHeight, GameData.smallFont.substringWidth(text, box[0], box[1] - box[0]), GameData.fontHeight);
            }
            UiUtil.drawTextWithShadow(text.substring(box[0], box[1]), x, y + (row - first) * GameData.fontHeight, UiUtil.TOP_LEFT, -1, box[2], g);
        }
    }
}
