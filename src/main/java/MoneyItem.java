/*
 * Shows a money amount held as one long, split into base-100 parts: the amount divided by 10000,
 * the next two digits, and the last two digits. Each part is followed by a 12-pixel icon cut from
 * the shared coin sheet. format, read from the stream, picks the drawing style, and layoutMode
 * picks one line (1) or two lines (2). updateLayout measures the text in the small font against
 * the item width, and it runs on the next draw after readFrom sets needsRefresh. Format 1 draws
 * prepared text lines instead of icons, and key and pointer input go to the owning scene.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MoneyItem extends ObjectBase
{
  /**
   * Values 0 to 4 select a style in draw; any other value draws nothing.
   */
  byte format;
  private byte colorIndex;
  /**
   * Worked split for 1234567: gold 123, silver 45, copper 67. goldAndSilverText gives 12345.
   */
  long amount;
  boolean needsRefresh;
  private String[] lines;
  byte layoutMode;
  private Image iconSheet;

  public MoneyItem(UiPanel panel)
  {
    super(panel);
    this.kind = 6;
    this.lines = new String[1];

    // The sheet is read after loadCoinImage, so iconSheet gets the loaded image. The first layout
    // then runs with format still at its default of 0.
    GameData.loadCoinImage(true);
    this.iconSheet = GameData.coinImage;
    updateLayout();
  }

  private void updateLayout() {
    // The cases fall through. For format 0, if the three parts plus 36 pixels of icons reach width
    // - 2, the layout becomes two lines. Otherwise the two-part checks for formats 3 and 2 run,
    // and if they also fit, case 4 sets one line. Formats 2 and 3 test the two-part text plus 24
    // pixels of icons.
    switch (this.format) {
    case 0:
      if (GameData.smallFont.stringWidth(goldText() + silverText() + copperText()) + 36 >= this.width - 2)
      {
        this.layoutMode = 2;

        return;
      }
    case 3:
      if (GameData.smallFont.stringWidth(goldAndSilverText() + copperText()) + 24 >= this.width - 2)
      {
        this.layoutMode = 2;
        return;
      }
    case 2:
      if (GameData.smallFont.stringWidth(goldAndSilverText() + copperText()) + 24 >= this.width - 2)
      {
        this.layoutMode = 2;
        return;
      }
    case 4:
      this.layoutMode = 1; return;
    case 1:
      if (GameData.smallFont.stringWidth(goldText() + "Золото" + silverText() + "Серебра" + copperText() + "Медь") < this.width - 2)
      {
        this.lines = UiUtil.setElement(this.lines, 0, goldText() + "Золото" + silverText() + "Серебра" + copperText() + "Медь");
        return;
      }

      this.lines = UiUtil.setElement(this.lines, 0, goldText() + "Золото");
      this.lines = UiUtil.setElement(this.lines, 1, silverText() + "Серебра" + copperText() + "Медь");
    }
  }

  public final void readFrom(DataInputStream stream)
  {
    try {
      super.readFrom(stream);
      // Reads format and color index, then discards one byte; amount is not read here.
      // needsRefresh defers updateLayout to the next draw, when the new format is known.
      this.format = stream.readByte();
      this.colorIndex = stream.readByte();
      stream.readByte();
      this.needsRefresh = true;
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private String goldText() {
    return Long.toString(this.amount / 10000L);
  }

  private String silverText()
  {
    return Long.toString(this.amount % 10000L / 100L);
  }

  private String copperText()
  {
    return Long.toString(this.amount % 100L);
  }

  private String goldAndSilverText()
  {
    return Long.toString(this.amount / 100L);
  }

  public final void draw(Graphics graphics, short scroll)
  {
    // Recomputes the layout first when readFrom has flagged it, so the line choice matches the
    // current format and width.
    if (this.needsRefresh) {
      updateLayout();
      this.needsRefresh = false;
    }

    switch (this.format) {
    case 0:
      // x advances by the measured text width and then by the 12-pixel icon, so each icon sits
      // right after its number. Icons are drawn 3 pixels below the text top.
      int x = this.offsetX;
      int y = this.offsetY - scroll;

      if (this.layoutMode == 1) {
        UiUtil.drawTextWithShadow(goldText(), x, y, UiUtil.TOP_LEFT, -1, ColorPalette.palette[this.colorIndex], graphics);

        x += GameData.smallFont.stringWidth(goldText());
        UiUtil.drawImageClipped(this.iconSheet, x, y + 3, 0, 0, 12, 12, graphics);

        x += 12;
        UiUtil.drawTextWithShadow(silverText(), x, y, UiUtil.TOP_LEFT, -1, ColorPalette.palette[this.colorIndex], graphics);

        x += GameData.smallFont.stringWidth(silverText());
        UiUtil.drawImageClipped(this.iconSheet, x, y + 3, 12, 0, 12, 12, graphics);

        x += 12;
        UiUtil.drawTextWithShadow(copperText(), x, y, UiUtil.TOP_LEFT, -1, ColorPalette.palette[this.colorIndex], graphics);

        x += GameData.smallFont.stringWidth(copperText());
        UiUtil.drawImageClipped(this.iconSheet, x, y + 3, 24, 0, 12, 12, graphics);
      }
      else
      {
        UiUtil.drawTextWithShadow(goldText(), x, y, UiUtil.TOP_LEFT, -1, ColorPalette.palette[this.colorIndex], graphics);

        x += GameData.smallFont.stringWidth(goldText());
        UiUtil.drawImageClipped(this.iconSheet, x, y + 3, 0, 0, 12, 12, graphics);

        // The two-line layout puts gold on the first line. Silver and copper go one font height
        // lower, starting again at offsetX.
        y += GameData.fontHeight;
        x = this.offsetX;
        UiUtil.drawTextWithShadow(silverText(), x, y, UiUtil.TOP_LEFT, -1, ColorPalette.palette[this.colorIndex], graphics);

        x += GameData.smallFont.stringWidth(silverText());
        UiUtil.drawImageClipped(this.iconSheet, x, y + 3, 12, 0, 12, 12, graphics);

        x += 12;
        UiUtil.drawTextWithShadow(copperText(), x, y, UiUtil.TOP_LEFT, -1, ColorPalette.palette[this.colorIndex], graphics);

        x += GameData.smallFont.stringWidth(copperText());
        UiUtil.drawImageClipped(this.iconSheet, x, y + 3, 24, 0, 12, 12, graphics);
      }break;
    case 1:
      // Each prepared line is drawn one font height below the previous one.
      for (int line = 0; line < this.lines.length; line++) {
        UiUtil.drawTextWithShadow(this.lines[line], this.offsetX, this.offsetY - scroll + line * GameData.fontHeight, UiUtil.TOP_LEFT, -1, ColorPalette.palette[this.colorIndex], graphics);
      }
      break;
    // Formats 2 and 3 draw the amount divided by 100, then the last two digits. They differ only
    // in the sheet cells used: 36 and 48 here, 60 and 72 for format 3.
    case 2:
      x = this.offsetX;
      y = this.offsetY - scroll;

      if (this.layoutMode == 1) {
        UiUtil.drawTextWithShadow(goldAndSilverText(), x, y, UiUtil.TOP_LEFT, -1, ColorPalette.palette[this.colorIndex], graphics);

        x += GameData.smallFont.stringWidth(goldAndSilverText());
        UiUtil.drawImageClipped(this.iconSheet, x, y + 3, 36, 0, 12, 12, graphics);

        x += 12;
        UiUtil.drawTextWithShadow(copperText(), x, y, UiUtil.TOP_LEFT, -1, ColorPalette.palette[this.colorIndex], graphics);

        x += GameData.smallFont.stringWidth(copperText());
        UiUtil.drawImageClipped(this.iconSheet, x, y + 3, 48, 0, 12, 12, graphics);
      }
      else
      {
        UiUtil.drawTextWithShadow(goldAndSilverText(), x, y, UiUtil.TOP_LEFT, -1, ColorPalette.palette[this.colorIndex], graphics);

        x += GameData.smallFont.stringWidth(goldAndSilverText());
        UiUtil.drawImageClipped(this.iconSheet, x, y + 3, 36, 0, 12, 12, graphics);

        y += GameData.fontHeight;
        x = this.offsetX;
        UiUtil.drawTextWithShadow(copperText(), x, y, UiUtil.TOP_LEFT, -1, ColorPalette.palette[this.colorIndex], graphics);

        x += GameData.smallFont.stringWidth(copperText());
        UiUtil.drawImageClipped(this.iconSheet, x, y + 3, 48, 0, 12, 12, graphics);
      }break;
    case 3:
      x = this.offsetX;
      y = this.offsetY - scroll;

      if (this.layoutMode == 1) {
        UiUtil.drawTextWithShadow(goldAndSilverText(), x, y, UiUtil.TOP_LEFT, -1, ColorPalette.palette[this.colorIndex], graphics);

        x += GameData.smallFont.stringWidth(goldAndSilverText());
        UiUtil.drawImageClipped(this.iconSheet, x, y + 3, 60, 0, 12, 12, graphics);

        x += 12;
        UiUtil.drawTextWithShadow(copperText(), x, y, UiUtil.TOP_LEFT, -1, ColorPalette.palette[this.colorIndex], graphics);

        x += GameData.smallFont.stringWidth(copperText());
        UiUtil.drawImageClipped(this.iconSheet, x, y + 3, 72, 0, 12, 12, graphics);
      }
      else
      {
        UiUtil.drawTextWithShadow(goldAndSilverText(), x, y, UiUtil.TOP_LEFT, -1, ColorPalette.palette[this.colorIndex], graphics);

        x += GameData.smallFont.stringWidth(goldAndSilverText());
        UiUtil.drawImageClipped(this.iconSheet, x, y + 3, 60, 0, 12, 12, graphics);

        y += GameData.fontHeight;
        x = this.offsetX;
        UiUtil.drawTextWithShadow(copperText(), x, y, UiUtil.TOP_LEFT, -1, ColorPalette.palette[this.colorIndex], graphics);

        x += GameData.smallFont.stringWidth(copperText());
        UiUtil.drawImageClipped(this.iconSheet, x, y + 3, 72, 0, 12, 12, graphics);
      }break;
    case 4:
      x = this.offsetX;
      y = this.offsetY - scroll;

      // Format 4 draws the whole amount undivided, followed by the single icon at sheet offset 84.
      UiUtil.drawTextWithShadow(new StringBuffer().append(this.amount).toString(), x, y, UiUtil.TOP_LEFT, -1, ColorPalette.palette[this.colorIndex], graphics);

      x += GameData.smallFont.stringWidth(new StringBuffer().append(this.amount).toString());
      UiUtil.drawImageClipped(this.iconSheet, x, y + 3, 84, 0, 12, 12, graphics);
    }
  }

  public final void onKey(int key)
  {
    // Keys are forwarded to the scene only while the item is focusable, which setActive controls.
    if (this.focusable)
      this.scene.handleKey(this.id, key);
  }

  public final byte hitTest(int x, int y)
  {
    byte hit = -1;

    // The box is moved into screen coordinates by subtracting the scene's scroll offset from both
    // vertical edges. A hit focuses this item, resets the pointer state and returns the id; a miss
    // returns -1.
    if (PointerInput.inBox(x, y, new int[] { this.offsetX, this.offsetY - this.scene.scrollOffset, this.offsetX + this.width, this.offsetY + this.height - this.scene.scrollOffset }))
    {
      this.scene.setFocus(this.id);
      hit = this.id;
      PointerInput.resetPointer();
    }
    return hit;
  }

  public final void reset() {
    // Drops the text lines and the icon sheet reference.
    this.lines = null;
    this.iconSheet = null;
  }

  public final void setActive(boolean active)
  {
    this.focusable = active;
  }
}
