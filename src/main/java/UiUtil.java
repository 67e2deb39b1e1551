import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers shared by every screen: painting of the 360x360 screen frame (header, footer at
 * y 333, boxes, dialogs, text with a shadow, digit strip numbers), text wrapping, the help text
 * table, key-driven index cycling and small number and array utilities.
 */
public final class UiUtil
{
    static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;
    private static final int TOP_CENTER = Graphics.TOP | Graphics.HCENTER;
    private static final int TOP_RIGHT = Graphics.TOP | Graphics.RIGHT;
    private static final int FOOTER_Y = 333;
    private static final int BOX_COLOR = 1184274;
    private static final int PANEL_COLOR = 2828325;
    private static final int TEXT_COLOR = 16762624;
    private static final int SELECTED_FILL = 7753216;
    private static final int SELECTED_TEXT = 16375552;
    private static final int FOCUS_COLOR = 5439234;
    private static final String OK_LABEL = "\u041e\u041a";
    private static final String BACK_LABEL = "\u041d\u0430\u0437\u0430\u0434";
    /**
     * Help text lines are drawn above this y, leaving room for the page numbers at y 323.
     */
    private static final int TEXT_BOTTOM = 318;
    /**
     * One generator shared by every caller.
     */
    private static final Random random = new Random();

    /**
     * Height of the title bar drawn by drawHeader.
     */
    public static final short topBarHeight = 25;
    /**
     * Frame counter of the loading bar; setScreen resets it to 0.
     */
    public static int progress = 0;
    /**
     * Loaded on the first drawLoadingScreen; screens set them to null to free them.
     */
    public static Image loadingImage1;
    public static Image loadingImage2;
    /**
     * Input field of the last drawInfoDialog as {left, top, right, bottom}, for PointerInput.inBox.
     */
    public static int[] inputFieldArea = new int[4];
    /**
     * Left and right soft key areas of the footer as {left, top, right, bottom}.
     */
    public static int[][] buttonAreas = {
        {
            0, FOOTER_Y, 120, 360
        },
        {
            240, FOOTER_Y, 360, 360
        }
    };

    public static Image loadImage(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Null on failure, so callers must check the result before drawing.
            return null;
        }
    }

    public static long nowMillis()
    {
        return System.currentTimeMillis();
    }

    /**
     * Between -(n - 1) and n - 1; callers take abs of it.
     */
    public static int randomInt(int n)
    {
        // nextInt can be negative and % keeps the sign, so n = 5 gives -4..4. An n of 0 throws.
        return random.nextInt() % n;
    }

    public static int abs(int value)
    {
        // Integer.MIN_VALUE stays negative.
        return value < 0 ? -value : value;
    }

    /**
     * True when (x, y) lies within radius of (centerX, centerY), the edge included.
     */
    public static boolean inCircle(int centerX, int centerY, int x, int y, int radius)
    {
        int dx = x - centerX;
        int dy = y - centerY;
        // Squared distances avoid a square root. Differences above 46340 overflow int.
        return dx * dx + dy * dy <= radius * radius;
    }

    /**
     * Moves index by the key over 0..max inclusive with wrap-around: up and left (-1, -3) go back,
     * down and right (-2, -4) go forward, any other key leaves it.
     */
    public static byte cycleIndex(int index, int max, int key)
    {
        // The result is cut to a byte, so max must stay below 127.
        return (byte)cycleRange(index, max + 1, key);
    }

    /**
     * As cycleIndex, over 0..count - 1.
     */
    public static int cycleRange(int value, int count, int key)
    {
        if(key == -1 || key == -3)
        {
            // Any value at or below 0 wraps to the last entry. With a count of 0 this returns -1.
            return value <= 0 ? count - 1 : value - 1;
        }
        if(key == -2 || key == -4)
        {
            // A value past the end goes to 0.
            return value >= count - 1 ? 0 : value + 1;
        }
        return value;
    }

    public static int stringWidth(String text)
    {
        return GameData.smallFont.stringWidth(text);
    }

    /**
     * Sets array[index], first growing the array to index + 1 entries when it is shorter.
     */
    public static String[] setElement(String[] array, int index, String value)
    {
        // The array grows to exactly index + 1. Slots between the old end and index stay null, and
        // callers must keep the returned array.
        if(index >= array.length)
        {
            String[] grown = new String[index + 1];
            System.arraycopy(array, 0, grown, 0, array.length);
            array = grown;
        }
        array[index] = value;
        return array;
    }

    /**
     * A new array with the values in ascending order, each once.
     */
    public static short[] uniqueSorted(short[] values)
    {
        short[] sorted = new short[values.length];
        int count = 0;
        for(int i = 0; i < values.length; i++)
        {
            int pos = 0;
            while(pos < count && sorted[pos] < values[i]) pos++;
            // A value already present is skipped.
            if(pos < count && sorted[pos] == values[i]) continue;
            System.arraycopy(sorted, pos, sorted, pos + 1, count - pos);
            sorted[pos] = values[i];
            count++;
        }
        short[] result = new short[count];
        System.arraycopy(sorted, 0, result, 0, count);
        return result;
    }

    /**
     * Reads a big-endian u16 count N, then N shorts: the offsets of the texts in /a, the last one
     * being the end of the data.
     */
    public static short[] readShortTable(InputStream in) throws IOException
    {
        DataInputStream data = new DataInputStream(in);
        // The count is unsigned, but each offset is a signed short, so offsets above 32767 read as
        // negative.
        short[] table = new short[data.readUnsignedShort()];
        for(int i = 0; i < table.length; i++)
        {
            table[i] = data.readShort();
        }
        // Closing the wrapper also closes the stream that was passed in.
        data.close();
        return table;
    }

    /**
     * Text number index of /a: its UTF-8 bytes from offsets[index] to offsets[index + 1].
     */
    public static String readText(byte[] data, short[] offsets, int index)
    {
        try
        {
            // index + 1 must be a valid entry, so a table of N offsets holds N - 1 texts.
            return new String(data, offsets[index], offsets[index + 1] - offsets[index], "UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Splits the text into lines no wider than width: at each '\n', and where a line is too wide,
     * after its last fitting space (or its last fitting character when there is none).
     */
    public static String[] wrapText(String text, int width, Font font)
    {
        Vector lines = new Vector();
        // A null text gives a single empty line.
        if(text == null) text = "";
        int start = 0;
        int end;
        // Every '\n' ends a line, so a trailing newline adds an empty last line.
        while((end = text.indexOf('\n', start)) >= 0)
        {
            wrapLine(text.substring(start, end), width, font, lines);
            start = end + 1;
        }
        wrapLine(text.substring(start), width, font, lines);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static void wrapLine(String line, int width, Font font, Vector lines)
    {
        while(true)
        {
            int used = 0;
            int cut = 0;
            while(cut < line.length() && (used += font.charWidth(line.charAt(cut))) <= width) cut++;
            // The rest of the line fits.
            if(cut >= line.length()) break;
            // Even the first character is wider than width; taking it alone keeps the loop moving.
            if(cut == 0) cut = 1;
            // This includes a space at cut itself. A space at index 0 is not used, because it
            // would leave an empty line. The space where the line breaks is dropped.
            int space = line.lastIndexOf(' ', cut);
            if(space > 0)
            {
                lines.addElement(line.substring(0, space));
                line = line.substring(space + 1);
            } else
            {
                lines.addElement(line.substring(0, cut));
                line = line.substring(cut);
            }
        }
        lines.addElement(line);
    }

    /**
     * Lays the wrapped text out from (x, y), one line per lineHeight, and splits each line at the
     * highlighted substrings. Returns {plain texts, their {x, y} as short[], highlighted texts,
     * their {x, y}}; highlighted pieces stop at colors.length, one colour each.
     */
    public static Vector[] splitHighlightedText(int x, int y, int width, int lineHeight, String text, String[] highlights, int[] colors)
    {
        Vector[] parts = {
            new Vector(), new Vector(), new Vector(), new Vector()
        };
        String[] lines = wrapText(text, width, GameData.smallFont);
        for(int i = 0; i < lines.length; i++)
        {
            String line = lines[i];
            int lineX = x;
            int lineY = y + i * lineHeight;
            while(line.length() > 0)
            {
                int at = line.length();
                int len = 0;
                // No more highlights are taken once there is one for each colour.
                if(highlights != null && colors != null && parts[2].size() < colors.length)
                {
                    for(int h = 0; h < highlights.length; h++)
                    {
                        // An empty highlight would match at 0 with length 0, and the line would
                        // never get shorter.
                        int found = highlights[h].length() > 0 ? line.indexOf(highlights[h]) : -1;
                        // The earliest match wins. On a tie, the highlight listed first wins.
                        if(found >= 0 && found < at)
                        {
                            at = found;
                            len = highlights[h].length();
                        }
                    }
                }
                if(at > 0)
                {
                    addPiece(parts[0], parts[1], line.substring(0, at), lineX, lineY);
                    lineX += GameData.smallFont.substringWidth(line, 0, at);
                }
                if(len > 0)
                {
                    addPiece(parts[2], parts[3], line.substring(at, at + len), lineX, lineY);
                    lineX += GameData.smallFont.substringWidth(line, at, len);
                }
                // Drops the plain and highlighted parts just laid out.
                line = line.substring(at + len);
            }
        }
        return parts;
    }

    private static void addPiece(Vector texts, Vector coords, String text, int x, int y)
    {
        texts.addElement(text);
        coords.addElement(new short[] {
            (short)x, (short)y
        });
    }

    /**
     * Draws text with the small font at the anchor; a shadowColor other than -1 first draws the
     * text one pixel down and right in that colour.
     */
    public static void drawTextWithShadow(String text, int x, int y, int anchor, int shadowColor, int color, Graphics g)
    {
        // A null text draws nothing.
        if(text == null) return;
        g.setFont(GameData.smallFont);
        // -1 means no shadow. A white shadow is given as 0xffffff.
        if(shadowColor != -1)
        {
            g.setColor(shadowColor);
            g.drawString(text, x + 1, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Plain text at the top left corner (x, y) in the current colour.
     */
    public static void drawText(String text, int x, int y, Graphics g)
    {
        g.setFont(GameData.smallFont);
        g.drawString(text, x, y, TOP_LEFT);
    }

    /**
     * Draws each line of the wrapped text one font height below the last.
     */
    public static void drawWrappedTextBlock(String text, int x, int y, int width, int anchor, int shadowColor, int color, Graphics g)
    {
        String[] lines = wrapText(text, width, GameData.smallFont);
        for(int i = 0; i < lines.length; i++)
        {
            drawTextWithShadow(lines[i], x, y + i * GameData.fontHeight, anchor, shadowColor, color, g);
        }
    }

    /**
     * Draws the text wrapped to the screen width less x on each side, one line per lineHeight,
     * scrolled up by scrollY and clipped between y and TEXT_BOTTOM. Returns the height of the
     * lines that do not fit (0 when all do), so height / lineHeight + 1 is the scroll page count.
     */
    public static int drawSegmentedText(Graphics g, String text, int x, int y, int color, int scrollY, int lineHeight)
    {
        String[] lines = wrapText(text, 360 - (x << 1), GameData.smallFont);
        // Whole lines that fit: with y 40 and lineHeight 20, (318 - 40) / 20 = 13.
        int visible = (TEXT_BOTTOM - y) / lineHeight;
        g.setClip(0, y, 360, visible * lineHeight);
        // Goes one line past the visible ones, so a line partly scrolled in is clipped rather than
        // missing.
        for(int i = scrollY / lineHeight; i < lines.length && i <= (scrollY / lineHeight) + visible; i++)
        {
            drawTextWithShadow(lines[i], x, y + i * lineHeight - scrollY, TOP_LEFT, -1, color, g);
        }
        // This resets the clip to the full screen, not to the clip that was set before the call.
        g.setClip(0, 0, 360, 360);
        // For example, 20 lines with 13 visible at 20 px leaves 140.
        int hidden = (lines.length - visible) * lineHeight;
        return hidden > 0 ? hidden : 0;
    }

    /**
     * Draws the part (srcX, srcY, w, h) of the image with its top left corner at (x, y).
     */
    public static void drawImageClipped(Image image, int x, int y, int srcX, int srcY, int w, int h, Graphics g)
    {
        if(image == null) return;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // clipRect intersects the current clip, so drawing never escapes a clip the caller set.
        g.clipRect(x, y, w, h);
        g.drawImage(image, x - srcX, y - srcY, TOP_LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws the decimal digits of value from the GameData.normalNumImage strip, whose 5x7 cells
     * hold 0 to 9 from x 0, placing the digits 5 px apart.
     */
    public static void drawNumber(int x, int y, int value, Graphics g)
    {
        String digits = String.valueOf(value);
        for(int i = 0; i < digits.length(); i++)
        {
            // A '-' falls outside 0..9. It is not drawn, but still takes 5 px.
            int digit = digits.charAt(i) - '0';
            if(digit >= 0 && digit <= 9)
            {
                drawImageClipped(GameData.normalNumImage, x, y, digit * 5, 0, 5, 7, g);
            }
            x += 5;
        }
    }

    /**
     * Clears the screen and draws the title bar with the title centred.
     */
    public static void drawHeader(String title, Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 360, 360);
        drawPanelFrame(0, 0, 360, topBarHeight, PANEL_COLOR, g);
        drawTextWithShadow(title, 180, 5, TOP_CENTER, -1, TEXT_COLOR, g);
    }

    /**
     * The soft key bar below y 333: left label for the left soft key, right label for the right
     * one; a null label is left out.
     */
    public static void drawFooter(String left, String right, Graphics g)
    {
        g.setColor(PANEL_COLOR);
        g.fillRect(0, FOOTER_Y, 360, 360 - FOOTER_Y);
        g.setColor(GameData.colorOrange);
        g.drawLine(0, FOOTER_Y, 359, FOOTER_Y);
        // Centred in the 27 px footer.
        int textY = FOOTER_Y + (360 - FOOTER_Y - GameData.fontHeight) / 2;
        if(left != null) drawTextWithShadow(left, 5, textY, TOP_LEFT, -1, TEXT_COLOR, g);
        if(right != null) drawTextWithShadow(right, 355, textY, TOP_RIGHT, -1, TEXT_COLOR, g);
    }

    /**
     * A label in the middle of the footer, for the centre key.
     */
    public static void drawFooterCenter(String text, Graphics g)
    {
        drawTextWithShadow(text, 180, FOOTER_Y + (360 - FOOTER_Y - GameData.fontHeight) / 2, TOP_CENTER, -1, GameData.colorWhite, g);
    }

    public static void drawBox(int x, int y, int w, int h, int color, Graphics g)
    {
        fillFramed(x, y, w, h, color, GameData.colorOrange, g);
    }

    public static void drawGreenBox(int x, int y, int w, int h, int color, Graphics g)
    {
        fillFramed(x, y, w, h, color, GameData.colorGreen, g);
    }

    public static void drawSmallBox(int x, int y, int w, int h, int color, Graphics g)
    {
        fillFramed(x, y, w, h, color, GameData.colorGold, g);
    }

    /**
     * A title bar: filled with color, framed, with a gold line along its bottom.
     */
    public static void drawPanelFrame(int x, int y, int w, int h, int color, Graphics g)
    {
        fillFramed(x, y, w, h, color, GameData.colorOrange, g);
        g.setColor(GameData.colorGold);
        g.drawLine(x + 1, y + h - 2, x + w - 2, y + h - 2);
    }

    /**
     * A filled bar with a rounded gold frame.
     */
    public static void drawPatchFrame(int x, int y, int w, int h, int color, Graphics g)
    {
        g.setColor(color);
        g.fillRect(x, y, w, h);
        g.setColor(GameData.colorGold);
        g.drawRoundRect(x, y, w - 1, h - 1, 6, 6);
    }

    public static void drawPatchFrame(int x, int y, int w, int h, Graphics g)
    {
        drawPatchFrame(x, y, w, h, 0, g);
    }

    /**
     * Darkens the box area so the screen shows through, and frames it edge pixels inside the box
     * (a negative edge puts the frame outside).
     */
    public static void drawShadowBox(int x, int y, int w, int h, int edge, Graphics g)
    {
        // An alpha of 0xc0 out of 0xff mostly darkens what lies below.
        fillTranslucentRect(0xc0000000, x, y, w, h, g);
        g.setColor(GameData.colorOrange);
        // With an edge of 2, the frame is drawn at x + 2 and is w - 5 wide.
        g.drawRect(x + edge, y + edge, w - 1 - (edge << 1), h - 1 - (edge << 1));
    }

    public static void drawOutlineBox(int x, int y, int w, int h, int color, Graphics g)
    {
        g.setColor(color);
        g.drawRect(x, y, w - 1, h - 1);
    }

    public static void drawButtonFrame(int x, int y, int w, int h, Graphics g)
    {
        g.setColor(PANEL_COLOR);
        g.fillRect(x, y, w, h);
        g.setColor(GameData.colorOrange);
        g.drawRoundRect(x, y, w - 1, h - 1, 6, 6);
    }

    /**
     * Marks the four corners of the box in the current colour.
     */
    public static void drawCorners(int x, int y, int w, int h, Graphics g)
    {
        int right = x + w - 1;
        int bottom = y + h - 1;
        g.drawLine(x, y, x + 4, y);
        g.drawLine(x, y, x, y + 4);
        g.drawLine(right, y, right - 4, y);
        g.drawLine(right, y, right, y + 4);
        g.drawLine(x, bottom, x + 4, bottom);
        g.drawLine(x, bottom, x, bottom - 4);
        g.drawLine(right, bottom, right - 4, bottom);
        g.drawLine(right, bottom, right, bottom - 4);
    }

    /**
     * Fills the box with an ARGB colour, blending by its alpha byte.
     */
    public static void fillTranslucentRect(int argb, int x, int y, int w, int h, Graphics g)
    {
        // A single 1 px row image is drawn h times. w must be positive for createRGBImage.
        int[] row = new int[w];
        for(int i = 0; i < w; i++) row[i] = argb;
        Image line = Image.createRGBImage(row, w, 1, true);
        for(int i = 0; i < h; i++)
        {
            g.drawImage(line, x, y + i, TOP_LEFT);
        }
    }

    /**
     * A triangle 16 px wide and 8 px high centred on x, pointing up from y (direction 0) or down
     * to y + 8 (direction 1): an edge in edgeColor, then outerColor, then innerColor inside.
     */
    public static void drawArrowShape(Graphics g, int x, int y, byte direction, int edgeColor, int innerColor, int outerColor)
    {
        int[] colors = {
            edgeColor, outerColor, innerColor
        };
        int step = direction == 0 ? 1 : -1;
        int tip = direction == 0 ? y : y + 8;
        int base = direction == 0 ? y + 8 : y;
        for(int i = 0; i < colors.length; i++)
        {
            // The half widths are 8, 5 and 2. Each layer's tip moves 2 px inward and its base 1
            // px, so the layers nest. Pointing up from y 100, the tips are at 100, 102 and 104 and
            // the bases at 108, 107 and 106.
            int half = 8 - 3 * i;
            g.setColor(colors[i]);
            g.fillTriangle(x, tip + 2 * i * step, x - half, base - i * step, x + half, base - i * step);
        }
    }

    /**
     * A bar in the middle of the screen with a block that moves with phase, shown while waiting.
     */
    public static void drawTimerBar(int phase, Graphics g)
    {
        drawBox(130, 176, 100, 8, 0, g);
        g.setColor(TEXT_COLOR);
        // The block runs from x 132 to 208, so it ends by 224, inside the box's right frame.
        g.fillRect(132 + (phase % 20) * 4, 178, 16, 4);
    }

    /**
     * The waiting screen: the loading picture and a bar that grows by one step per frame.
     */
    public static void drawLoadingScreen(Graphics g)
    {
        if(loadingImage1 == null) loadingImage1 = loadImage("/loading1.png");
        if(loadingImage2 == null) loadingImage2 = loadImage("/loading2.png");
        g.setColor(0);
        g.fillRect(0, 0, 360, 360);
        // Anchored at the bottom, so the picture sits above the screen's centre line.
        if(loadingImage1 != null) g.drawImage(loadingImage1, 180, 180, Graphics.BOTTOM | Graphics.HCENTER);
        // progress runs from 0 to 48, so the bar is at most 192 px wide, inside the 196 px within
        // the frame.
        progress = (progress + 1) % 49;
        drawBox(80, 200, 200, 12, 0, g);
        g.setColor(TEXT_COLOR);
        g.fillRect(82, 202, progress * 4, 8);
        if(loadingImage2 != null) g.drawImage(loadingImage2, 82 + progress * 4, 206, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * A message box: style 0 has OK, 1 Back, 3 both (bit 0 adds Back).
     */
    public static void drawDialog(Graphics g, String text, byte style)
    {
        // Style 2 has bit 0 clear, so it shows OK only, like style 0.
        drawMessageDialog(g, text, style == 1 ? null : OK_LABEL, (style & 1) != 0 ? BACK_LABEL : null);
    }

    /**
     * The text wrapped in a box centred on the screen, with the soft key labels (null for none) in
     * the footer.
     */
    public static void drawMessageDialog(Graphics g, String text, String left, String right)
    {
        drawTextBox(g, text, 0);
        drawFooter(left, right, g);
    }

    /**
     * A prompt box with an input field showing input below the prompt; the field's area goes to
     * inputFieldArea.
     */
    public static void drawInfoDialog(Graphics g, String prompt, String input)
    {
        int fieldH = GameData.fontHeight + 4;
        // The free space under the prompt holds the field and 10 px below it.
        int fieldY = drawTextBox(g, prompt, fieldH + 10);
        fillFramed(40, fieldY, 280, fieldH, 0, GameData.colorGold, g);
        drawTextWithShadow(input, 45, fieldY + 2, TOP_LEFT, -1, GameData.colorWhite, g);
        inputFieldArea[0] = 40;
        inputFieldArea[1] = fieldY;
        inputFieldArea[2] = 320;
        inputFieldArea[3] = fieldY + fieldH;
        drawFooter(OK_LABEL, BACK_LABEL, g);
    }

    /**
     * Draws the wrapped text centred in a box 300 px wide centred on the screen, with extra px
     * free below it. Returns the y of that free space.
     */
    private static int drawTextBox(Graphics g, String text, int extra)
    {
        String[] lines = wrapText(text, 280, GameData.smallFont);
        int h = lines.length * GameData.fontHeight + extra + 20;
        // Centred on y 180: 3 lines of 16 px with no extra give h 68 and y 146.
        int y = 180 - h / 2;
        drawBox(30, y, 300, h, BOX_COLOR, g);
        for(int i = 0; i < lines.length; i++)
        {
            drawTextWithShadow(lines[i], 180, y + 10 + i * GameData.fontHeight, TOP_CENTER, -1, GameData.colorWhite, g);
        }
        // After the 10 px top margin and the lines, with a 5 px gap.
        return y + 10 + lines.length * GameData.fontHeight + 5;
    }

    /**
     * A text field framed in the focus colour when selected equals id, otherwise in gold.
     */
    public static void drawFramedLabel(Graphics g, String text, int x, int y, int w, int h, int selected, int id)
    {
        int color = selected == id ? FOCUS_COLOR : GameData.colorGold;
        g.setColor(color);
        g.drawRect(x, y, w, h + 3);
        drawTextWithShadow(text, x + 5, y + 2, TOP_LEFT, -1, color, g);
    }

    /**
     * The title line at y, then the items in boxes rowHeight apart, width wide and centred; as
     * many as fit above the footer, scrolled to keep selected in view (highlighted if asked).
     */
    public static void drawScrollableList(int y, int width, int rowHeight, String title, String[] items, byte selected, Graphics g, boolean highlight)
    {
        int x = (360 - width) / 2;
        drawTextWithShadow(title, x, y, TOP_LEFT, -1, TEXT_COLOR, g);
        int top = y + rowHeight;
        // Rows that fit above the footer: with y 40 and rowHeight 30, top is 70 and (333 - 70) /
        // 30 = 8.
        int rows = (FOOTER_Y - top) / rowHeight;
        // Taps on the rows shown (PointerInput.pollZone) count from the first row drawn.
        PointerInput.zoneLeft = x;
        PointerInput.zoneTop = top;
        PointerInput.zoneW = width;
        // The last box is 4 px shorter than its row, so the gap below it is left out.
        PointerInput.zoneH = rowHeight * (items.length < rows ? items.length : rows) - 4;
        PointerInput.zoneStep = rowHeight;
        // Past the first page, the selected row stays the last one shown: with 8 rows and selected
        // 10, the list starts at 3.
        int first = selected >= rows ? selected - rows + 1 : 0;
        for(int i = first; i < items.length && i < first + rows; i++)
        {
            int rowY = top + (i - first) * rowHeight;
            boolean on = highlight && i == selected;
            drawBox(x, rowY, width, rowHeight - 4, on ? SELECTED_FILL : BOX_COLOR, g);
            drawTextWithShadow(items[i], 180, rowY + (rowHeight - 4 - GameData.fontHeight) / 2, TOP_CENTER, 0, on ? SELECTED_TEXT : GameData.colorWhite, g);
        }
    }

    private static void fillFramed(int x, int y, int w, int h, int color, int frameColor, Graphics g)
    {
        g.setColor(color);
        g.fillRect(x, y, w, h);
        g.setColor(frameColor);
        // w - 1 and h - 1 keep the frame inside the filled w by h area.
        g.drawRect(x, y, w - 1, h - 1);
    }
}
