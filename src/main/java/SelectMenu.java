/*
 * A modal list dialog: a message wrapped to 290 pixels sits above numbered items, with OK and Back
 * labels in the footer. onKey moves the selection with wrap-around and takes digit keys 1 to 9 as
 * direct picks. On OK or Back it checks flag bits to mark the owner session's menu closed and to
 * send the choice over the owner's connection. drawMenu recomputes the scroll window from the
 * selection on every frame, so the digit mapping in onKey uses the window from the last draw.
 */
import javax.microedition.lcdui.Graphics;

public final class SelectMenu
{
    int x;
    int y;
    String okLabel;
    String backLabel;
    private String[] wrappedLines;
    private String[] items;
    private GameSession owner;
    private int margin;
    private int maxVisible;
    private int selected;
    private int itemCount;
    private int messageLineCount;
    private int menuHeight;
    private int scrollTop;
    private int scrollEnd;
    byte[] extraData;
    byte flags;
    int requestCode;

    public SelectMenu(String message, GameSession owner, String[] items)
    {
        okLabel = "ОК";
        backLabel = "Назад";
        this.items = null;
        margin = 30;
        selected = 0;
        messageLineCount = 0;
        flags = 0;
        requestCode = 0;
        this.owner = owner;
        this.items = items;
        itemCount = items.length;
        wrappedLines = UiUtil.wrapText(message, 290, GameData.smallFont);
        messageLineCount = wrappedLines.length;
        // Rows left for items below the message; a message that fills maxVisibleRows leaves zero
        // or fewer.
        maxVisible = GameData.maxVisibleRows - messageLineCount;
        // Height is capped at maxVisibleRows lines: 3 items plus 2 message lines with fontHeight
        // 20 give 100 pixels.
        if (itemCount + messageLineCount >= GameData.maxVisibleRows)
            menuHeight = GameData.maxVisibleRows * GameData.fontHeight;
        else
            menuHeight = (itemCount + messageLineCount) * GameData.fontHeight;
    }

    public final void onKey(int key)
    {
        int pos;
        // Key codes 49..57 are the digits 1..9; key 51 picks the third visible row and is then
        // handled as -5 (OK).
        if (key >= 49 && key <= 57 && (pos = key - 49) < itemCount && pos < maxVisible)
        {
            selected = scrollTop + pos;
            key = -5;
        }
        // -1 and -2 move up and down, wrapping from the first item to the last and back.
        if (key == -1)
        {
            if (selected > 0)
                selected--;
            else
                selected = itemCount - 1;
        }
        else if (key == -2)
        {
            if (selected < itemCount - 1)
                selected++;
            else
                selected = 0;
        }
        else if (key == -6 || key == -5)
        {
            // OK acts only when okLabel is set, and Back only when backLabel is set.
            if (okLabel != null)
            {
                // Flag bits: 0 and 1 close the screen on OK or Back, 2 and 3 send a choice, 4 and
                // 5 bump closedSelectMenus.
                if ((flags >> 4 & 1) == 1)
                {
                    owner.selectMenuOpen = false;
                    owner.closedSelectMenus++;
                }
                // Bit 0 decides whether this send also switches the owner to MODE_SEND; bit 1 does
                // the same on Back.
                if ((flags >> 2 & 1) == 1)
                    sendChoice(true, (flags & 1) == 1);
            }
        }
        else if (key == -7 && backLabel != null)
        {
            if ((flags >> 5 & 1) == 1)
            {
                owner.selectMenuOpen = false;
                owner.closedSelectMenus++;
            }
            if ((flags >> 3 & 1) == 1)
                sendChoice(false, (flags >> 1 & 1) == 1);
        }
    }

    public final void drawMenu(Graphics graphics)
    {
        if (itemCount > maxVisible)
        {
            // The window keeps the selection on its last row: maxVisible 5 with selected 7 shows
            // rows 3..7.
            if (selected + 1 > maxVisible)
            {
                scrollTop = (byte)(selected + 1 - maxVisible);
                scrollEnd = (byte)(scrollTop + maxVisible);
            }
            else
            {
                scrollTop = 0;
                scrollEnd = maxVisible;
            }
        }
        else
        {
            scrollTop = 0;
            scrollEnd = itemCount;
        }
        // Centered on a screen 360 pixels high; the box is 10 pixels taller than the text to leave
        // padding.
        int y = (360 - menuHeight) / 2;
        UiUtil.drawBox(margin, y, 300, menuHeight + 10, 1184274, graphics);
        
        for (int i = 0; i < wrappedLines.length; i++)
            UiUtil.drawTextWithShadow(wrappedLines[i], margin + 5, y + 5 + i * GameData.fontHeight, UiUtil.TOP_LEFT, 0, 16762624, graphics);
        
        for (int j = scrollTop; j < scrollEnd; j++)
        {
            if (selected == j)
            {
                graphics.setColor(7753216);
                // Rows are numbered from 1 within the window, so each label matches the digit key
                // that picks it.
                graphics.fillRect(margin + 5, y + 5 + (j - scrollTop + messageLineCount) * GameData.fontHeight, 290, GameData.fontHeight);
                UiUtil.drawTextWithShadow(new StringBuffer(String.valueOf(j - scrollTop + 1)).append(".").append(items[j]).toString(), margin + 5, y + 5 + (j - scrollTop + messageLineCount) * GameData.fontHeight, UiUtil.TOP_LEFT, 0, 16375552, graphics);
            }
            else
            {
                UiUtil.drawTextWithShadow(new StringBuffer(String.valueOf(j - scrollTop + 1)).append(".").append(items[j]).toString(), margin + 5, y + 5 + (j - scrollTop + messageLineCount) * GameData.fontHeight, UiUtil.TOP_LEFT, 0, GameData.colorWhite, graphics);
            }
        }
        UiUtil.drawFooter(okLabel, backLabel, graphics);
    }

    /**
     * Message: a confirmed byte, the selected index, the count of extraData, then those values.
     * extraData must be set first, or this throws.
     */
    private boolean sendChoice(boolean confirmed, boolean closeScreen)
    {
        // The mode changes before the write, so the session switches state even if the send fails.
        if (closeScreen)
            owner.setState(GameSession.MODE_SEND);
        // Resetting the shared writer drops any bytes it held.
        owner.writer.reset();
        if (confirmed)
            owner.writer.write((byte)1);
        else
            owner.writer.write((byte)0);
        // The index and the length are cast to byte, so values above 127 become negative.
        owner.writer.write((byte)selected);
        owner.writer.write((byte)extraData.length);
        
        for (byte idx = 0; idx < extraData.length; idx++)
            owner.writer.write(extraData[idx]);
        
        // Returns the send result, which onKey does not check.
        return owner.connection.send(requestCode, owner.writer.toBytes());
    }
}
