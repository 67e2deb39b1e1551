import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a money amount stored in one long as gold/silver/copper in base 100, so 1234567 shows as
 * 123 gold, 45 silver and 67 copper.
 */
public final class MoneyItem extends ObjectBase
{
  byte format;
  private byte colorIndex;
  long amount;
  boolean needsRefresh;
  private String[] lines;
  byte layoutMode;
  private Image iconSheet;

  public MoneyItem(UiPanel paramUiPanel)
  {
    super(paramUiPanel);
    this.kind = 6;
    this.lines = new String[1];

    GameData.loadCoinImage(true);
    this.iconSheet = GameData.coinImage;
    updateLayout();
  }

  /**
   * The cases fall through on purpose. A layout that does not fit within width-2 sets layoutMode 2
   * (two lines); otherwise case 4 sets 1 (one line). Case 1 builds the text lines instead.
   */
  private void updateLayout() {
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

      // Too wide for one line, so gold goes on the first line and silver and copper share the
      // second.
      this.lines = UiUtil.setElement(this.lines, 0, goldText() + "Золото");
      this.lines = UiUtil.setElement(this.lines, 1, silverText() + "Серебра" + copperText() + "Медь");
    }
  }

  public final void readFrom(DataInputStream paramDataInputStream)
  {
    try {
      super.readFrom(paramDataInputStream);
      this.format = paramDataInputStream.readByte();
      this.colorIndex = paramDataInputStream.readByte();
      // The third byte is read only to keep the stream in step and is discarded.
      paramDataInputStream.readByte();
      // Layout depends on font width, so it is recomputed lazily in draw.
      this.needsRefresh = true;
    } catch (IOException localIOException) {
      localIOException.printStackTrace();
    }
  }

  private String goldText() {
    String str;
    return str = Long.toString(this.amount / 10000L);
  }

  private String silverText()
  {
    String str;
    return str = Long.toString(this.amount % 10000L / 100L);
  }

  private String copperText()
  {
    String str;
    return str = Long.toString(this.amount % 100L);
  }

  private String goldAndSilverText()
  {
    String str;
    // Gold and silver together as one number: 1234567 gives 12345.
    return str = Long.toString(this.amount / 100L);
  }

  public final void draw(Graphics paramGraphics, short paramShort)
  {
    if (this.needsRefresh) {
      updateLayout();
      this.needsRefresh = false;
    }

    switch (this.format) {
    case 0:
      int i = this.offsetX;
      int j = this.offsetY - paramShort;

      if (this.layoutMode == 1) {
        UiUtil.drawTextWithShadow(goldText(), i, j, GameData.rowHeight, -1, ColorPalette.palette[this.colorIndex], paramGraphics);

        i += GameData.smallFont.stringWidth(goldText());
        // The icon sheet is a strip of 12x12 cells; the source x picks the coin type.
        UiUtil.drawImageClipped(this.iconSheet, i, j + 3, 0, 0, 12, 12, paramGraphics);

        i += 12;
        UiUtil.drawTextWithShadow(silverText(), i, j, GameData.rowHeight, -1, ColorPalette.palette[this.colorIndex], paramGraphics);

        i += GameData.smallFont.stringWidth(silverText());
        UiUtil.drawImageClipped(this.iconSheet, i, j + 3, 12, 0, 12, 12, paramGraphics);

        i += 12;
        UiUtil.drawTextWithShadow(copperText(), i, j, GameData.rowHeight, -1, ColorPalette.palette[this.colorIndex], paramGraphics);

        i += GameData.smallFont.stringWidth(copperText());
        UiUtil.drawImageClipped(this.iconSheet, i, j + 3, 24, 0, 12, 12, paramGraphics);
      }
      else
      {
        UiUtil.drawTextWithShadow(goldText(), i, j, GameData.rowHeight, -1, ColorPalette.palette[this.colorIndex], paramGraphics);

        i += GameData.smallFont.stringWidth(goldText());
        UiUtil.drawImageClipped(this.iconSheet, i, j + 3, 0, 0, 12, 12, paramGraphics);

        // Two-line layout: silver and copper start a new line at the left edge.
        j += GameData.fontHeight;
        i = this.offsetX;
        UiUtil.drawTextWithShadow(silverText(), i, j, GameData.rowHeight, -1, ColorPalette.palette[this.colorIndex], paramGraphics);

        i += GameData.smallFont.stringWidth(silverText());
        UiUtil.drawImageClipped(this.iconSheet, i, j + 3, 12, 0, 12, 12, paramGraphics);

        i += 12;
        UiUtil.drawTextWithShadow(copperText(), i, j, GameData.rowHeight, -1, ColorPalette.palette[this.colorIndex], paramGraphics);

        i += GameData.smallFont.stringWidth(copperText());
        UiUtil.drawImageClipped(this.iconSheet, i, j + 3, 24, 0, 12, 12, paramGraphics);
      }break;
    case 1:
      for (int k = 0; k < this.lines.length; k++) {
        UiUtil.drawTextWithShadow(this.lines[k], this.offsetX, this.offsetY - paramShort + k * GameData.fontHeight, GameData.rowHeight, -1, ColorPalette.palette[this.colorIndex], paramGraphics);
      }
      break;
    case 2:
      i = this.offsetX;
      j = this.offsetY - paramShort;

      if (this.layoutMode == 1) {
        UiUtil.drawTextWithShadow(goldAndSilverText(), i, j, GameData.rowHeight, -1, ColorPalette.palette[this.colorIndex], paramGraphics);

        i += GameData.smallFont.stringWidth(goldAndSilverText());
        UiUtil.drawImageClipped(this.iconSheet, i, j + 3, 36, 0, 12, 12, paramGraphics);

        i += 12;
        UiUtil.drawTextWithShadow(copperText(), i, j, GameData.rowHeight, -1, ColorPalette.palette[this.colorIndex], paramGraphics);

        i += GameData.smallFont.stringWidth(copperText());
        UiUtil.drawImageClipped(this.iconSheet, i, j + 3, 48, 0, 12, 12, paramGraphics);
      }
      else
      {
        UiUtil.drawTextWithShadow(goldAndSilverText(), i, j, GameData.rowHeight, -1, ColorPalette.palette[this.colorIndex], paramGraphics);

        i += GameData.smallFont.stringWidth(goldAndSilverText());
        UiUtil.drawImageClipped(this.iconSheet, i, j + 3, 36, 0, 12, 12, paramGraphics);

        j += GameData.fontHeight;
        i = this.offsetX;
        UiUtil.drawTextWithShadow(copperText(), i, j, GameData.rowHeight, -1, ColorPalette.palette[this.colorIndex], paramGraphics);

        i += GameData.smallFont.stringWidth(copperText());
        UiUtil.drawImageClipped(this.iconSheet, i, j + 3, 48, 0, 12, 12, paramGraphics);
      }break;
    case 3:
      i = this.offsetX;
      j = this.offsetY - paramShort;

      if (this.layoutMode == 1) {
        UiUtil.drawTextWithShadow(goldAndSilverText(), i, j, GameData.rowHeight, -1, ColorPalette.palette[this.colorIndex], paramGraphics);

        i += GameData.smallFont.stringWidth(goldAndSilverText());
        UiUtil.drawImageClipped(this.iconSheet, i, j + 3, 60, 0, 12, 12, paramGraphics);

        i += 12;
        UiUtil.drawTextWithShadow(copperText(), i, j, GameData.rowHeight, -1, ColorPalette.palette[this.colorIndex], paramGraphics);

        i += GameData.smallFont.stringWidth(copperText());
        UiUtil.drawImageClipped(this.iconSheet, i, j + 3, 72, 0, 12, 12, paramGraphics);
      }
      else
      {
        UiUtil.drawTextWithShadow(goldAndSilverText(), i, j, GameData.rowHeight, -1, ColorPalette.palette[this.colorIndex], paramGraphics);

        i += GameData.smallFont.stringWidth(goldAndSilverText());
        UiUtil.drawImageClipped(this.iconSheet, i, j + 3, 60, 0, 12, 12, paramGraphics);

        j += GameData.fontHeight;
        i = this.offsetX;
        UiUtil.drawTextWithShadow(copperText(), i, j, GameData.rowHeight, -1, ColorPalette.palette[this.colorIndex], paramGraphics);

        i += GameData.smallFont.stringWidth(copperText());
        UiUtil.drawImageClipped(this.iconSheet, i, j + 3, 72, 0, 12, 12, paramGraphics);
      }break;
    case 4:
      i = this.offsetX;
      j = this.offsetY - paramShort;

      UiUtil.drawTextWithShadow(new StringBuffer().append(this.amount).toString(), i, j, GameData.rowHeight, -1, ColorPalette.palette[this.colorIndex], paramGraphics);

      i += GameData.smallFont.stringWidth(new StringBuffer().append(this.amount).toString());
      UiUtil.drawImageClipped(this.iconSheet, i, j + 3, 84, 0, 12, 12, paramGraphics);
    }
  }

  public final void onKey(int paramInt)
  {
    if (this.focusable)
      this.scene.handleKey(this.id, paramInt);
  }

  public final byte hitTest(int paramInt1, int paramInt2)
  {
    byte b = -1;

    // Hit box in screen coordinates, shifted by the navigator's scroll offset.
    if (PointerInput.inBox(paramInt1, paramInt2, new int[] { this.offsetX, this.offsetY - this.scene.scrollOffset, this.offsetX + this.width, this.offsetY + this.height - this.scene.scrollOffset }))
    {
      this.scene.setFocus(this.id);
      b = this.id;
      // Consumes the pointer event so the same tap is not handled twice.
      PointerInput.resetPointer();
    }
    return b;
  }

  public final void reset() {
    this.lines = null;
    this.iconSheet = null;
  }

  public final void setActive(boolean paramBoolean)
  {
    this.focusable = paramBoolean;
  }
}
