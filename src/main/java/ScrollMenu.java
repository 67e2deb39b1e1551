import javax.microedition.lcdui.Graphics;

/**
 * Scrollable text popup over a Banner model. selectedGroup is the highlighted group index, or -1
 * when the model has no groups; lastVisibleLine is the index of the last visible line.
 */
public final class ScrollMenu
{
  int pendingIndex = -1;
  int spare;
  private Banner model;
  private int selectedGroup = 0;
  private int lastVisibleLine = 5;
  private String title;
  int height = 200;
  int width = 340;
  int originX = 10;
  /**
   * Centres the box vertically on a 360-pixel screen, leaving room for the button strip below it;
   * >> binds after the subtraction.
   */
  int originY = 360 - height - GameData.fontHeight - 4 >> 1;
  /**
   * Lines that fit under the 25-pixel title bar and an 8-pixel bottom margin.
   */
  private int visibleRows = (this.height - 25 - 8) / GameData.fontHeight;
  String okLabel;
  String backLabel;
  // even bits belong to OK, odd bits to Back: 0/1 change state, 2/3 send answer, 4/5 clear pending
  byte buttonMask = 0;
  int actionCode = 0;
  byte[] extraData;
  private GameSession host;
  byte mode = 0;

  public ScrollMenu(String paramString1, String paramString2, int paramInt, GameSession paramGameSession, byte paramByte) {
    this.okLabel = "ОК";
    this.backLabel = "Назад";
    this.mode = paramByte;
    // Mode 1 is a full-screen layout with header and footer drawn by UiUtil, so it replaces the
    // default geometry.
    if (paramByte == 1) {
      this.width = 360;
      this.height = 304;
      this.originX = 10;
      this.originY = 30;
      this.visibleRows = (309 / GameData.fontHeight);
    }

    this.title = paramString1;
    this.host = paramGameSession;
    this.model = new Banner(paramString2, paramInt, (short)(this.width - 20));

    // With no selectable groups, keys fall through to the plain OK/Back handling and lines scroll
    // one at a time.
    if ((this.model.groups == null) || (this.model.groups.length == 0)) {
      this.selectedGroup = -1;
    }
    // The cursor starts on the last visible line, so the first page shows lines 0 to
    // visibleRows-1.
    this.lastVisibleLine = (this.visibleRows - 1);
  }

  /**
   * Keys -1/-3 scroll or select upward, -2/-4 downward, -5/-6 act as OK and -7 as Back. With a
   * group selected, OK and Back go to that group's options; otherwise they go to the menu's own
   * buttonMask.
   */
  public final void handleKey(int paramInt) {
    if ((paramInt == -1) || (paramInt == -3)) {
      if (this.lastVisibleLine > this.visibleRows - 1) {
        if (this.selectedGroup != -1) {
          if (this.selectedGroup > 0) {
            // Row index (element [3]) of the last line in the previous group decides whether to
            // scroll one line or jump selection back to it.
            int i = ((Integer)this.model.groups[(this.selectedGroup - 1)].lastElement()).intValue();
            int j = ((int[])this.model.boxes.elementAt(i))[3];
            if (this.lastVisibleLine > this.visibleRows - 1) {
              if (j < this.lastVisibleLine - this.visibleRows) {
                this.lastVisibleLine -= 1;
              }
              else {
                this.selectedGroup -= 1;
                // Jumps to that group's row, but never scrolls above the first full page.
                this.lastVisibleLine = (j > this.visibleRows - 1 ? j : this.visibleRows - 1);
              }
            }
            else {
              this.selectedGroup -= 1;
              this.lastVisibleLine = (j > this.visibleRows - 1 ? j : this.visibleRows - 1);
            }
          }
          else {
            this.lastVisibleLine -= 1;
          }
        }
        else {
          this.lastVisibleLine -= 1;
        }
      }
      else if ((this.selectedGroup != -1) && 
        (this.selectedGroup > 0))
      {
        this.selectedGroup -= 1;
      }
    }
    else if ((paramInt == -2) || (paramInt == -4)) {
      // Below the last line only the group selection can still advance.
      if (this.lastVisibleLine < this.model.lineCount() - 1) {
        if (this.selectedGroup != -1)
        {
          if (this.selectedGroup < this.model.groups.length - 1) {
            int i = ((Integer)this.model.groups[(this.selectedGroup + 1)].firstElement()).intValue();
            int j = ((int[])this.model.boxes.elementAt(i))[3];
            if (this.lastVisibleLine > this.visibleRows - 1) {
              if (j > this.lastVisibleLine + 1) {
                this.lastVisibleLine += 1;
              } else {
                this.selectedGroup += 1;
                // Moves the view so the last line of the newly selected group becomes the bottom
                // visible line.
                this.lastVisibleLine = ((int[])this.model.boxes.elementAt(((Integer)this.model.groups[this.selectedGroup].lastElement()).intValue()))[3];
              }
            }
            else
            {
              if (j > this.lastVisibleLine) {
                this.lastVisibleLine += 1;
              }
              else {
                this.selectedGroup += 1;

                // Scroll only when the next group starts at or below the bottom of the first page;
                // otherwise the view stays put.
                if (j >= this.visibleRows - 1)
                  this.lastVisibleLine = ((int[])this.model.boxes.elementAt(((Integer)this.model.groups[this.selectedGroup].lastElement()).intValue()))[3];
              }
            }
          }
          else {
            this.lastVisibleLine += 1;
          }
        }
        else
          this.lastVisibleLine += 1;
      }
      else {
        if ((this.selectedGroup == -1) || (this.selectedGroup >= this.model.groups.length - 1)) {
          return;
        }
        this.selectedGroup += 1;
      }
    }
    else if ((paramInt != -6) && (paramInt != -5))
    {
      if (paramInt == -7) {
        if (this.selectedGroup != -1) {
          handleOption(((short[])this.model.entries.elementAt(this.selectedGroup))[1], (String[])this.model.options.elementAt(this.selectedGroup), false);
        }
        else if (this.mode != 3)
        {
          if (this.backLabel != null) {
            // Bits 5, 3 and 1 are the Back halves of the buttonMask pairs.
            if ((this.buttonMask >> 5 & 0x1) == 1) {
              this.host.popupOpen = false;
            }
            if ((this.buttonMask >> 3 & 0x1) == 1)
              sendAnswer(false, (this.buttonMask >> 1 & 0x1) == 1);
          }
        }
      }
    }
    else if (this.selectedGroup != -1) {
      handleOption(((short[])this.model.entries.elementAt(this.selectedGroup))[1], (String[])this.model.options.elementAt(this.selectedGroup), true);
    }
    else if (this.mode != 3) {
      if (this.okLabel != null) {
        if ((this.buttonMask >> 4 & 0x1) == 1) {
          this.host.popupOpen = false;
        }
        if ((this.buttonMask >> 2 & 0x1) == 1)
          sendAnswer(true, (this.buttonMask & 0x1) == 1);
      }
    }
  }

  /**
   * Closes the popup on OK or Back when nothing is selected, but only on Back while a group is
   * selected, because OK then acts on that option.
   */
  public final void handleBackKey(int paramInt)
  {
    int i = 0;

    if (this.selectedGroup == -1) {
      if ((paramInt == -6) || (paramInt == -5) || (paramInt == -7))
        i = 1;
    }
    else if (paramInt == -7) {
      i = 1;
    }
    if (i != 0) {
      this.host.closePopup();
    }
  }

  public final void paint(Graphics paramGraphics) {
    if ((this.mode != 0) && (this.mode != 3)) {
      if (this.mode == 1) {
        UiUtil.drawHeader(this.title, paramGraphics);
        UiUtil.drawFooter(this.okLabel, this.backLabel, paramGraphics);
        // First drawn line is lastVisibleLine-visibleRows+1 clamped to 0; last is lastVisibleLine, or at least
        // visibleRows-1.
        this.model.drawRows(this.originX, this.originY, this.lastVisibleLine - (this.visibleRows - 1) < 0 ? 0 : this.lastVisibleLine - (this.visibleRows - 1), this.lastVisibleLine < this.visibleRows ? this.visibleRows - 1 : this.lastVisibleLine, paramGraphics, this.selectedGroup);

        InGameCanvas.drawScrollBar(this.model.lineCount() - 1, this.visibleRows, this.lastVisibleLine - this.visibleRows + 1, this.width - 4, this.originY, this.height, paramGraphics);
      }
      else if (this.mode == 2) {
        this.model.drawRows(this.originX, this.originY, this.lastVisibleLine - (this.visibleRows - 1) < 0 ? 0 : this.lastVisibleLine - (this.visibleRows - 1), this.lastVisibleLine < this.visibleRows ? this.visibleRows - 1 : this.lastVisibleLine, paramGraphics, this.selectedGroup);

        InGameCanvas.drawScrollBar(this.model.lineCount() - 1, this.visibleRows, this.lastVisibleLine - this.visibleRows + 1, this.width - 4, this.originY, this.height, paramGraphics);
      }
    }
    else
    {
      // Modes 0 and 3 draw their own frame, title and button strip under the box.
      paramGraphics.setColor(3223593);
      paramGraphics.fillRect(this.originX, this.originY + this.height - 1, this.width, 27);

      if (this.selectedGroup != -1) {
        paramGraphics.setColor(16777215);
      }
      else {
        paramGraphics.drawImage(GameData.logoImage, 180, this.originY + this.height + 7, GameData.colWidth);
      }

      if (this.okLabel != null) {
        UiUtil.drawButtonFrame(this.originX, this.originY + this.height, GameData.smallFont.stringWidth(this.okLabel) + 14, GameData.fontHeight + 4, paramGraphics);

        UiUtil.drawTextWithShadow(this.okLabel, this.originX + 7, this.originY + this.height + 2, GameData.rowHeight, 3147014, 16765184, paramGraphics);
      }

      if (this.backLabel != null) {
        UiUtil.drawButtonFrame(this.width + this.originX - 14 - GameData.smallFont.stringWidth(this.backLabel), this.originY + this.height, GameData.smallFont.stringWidth(this.backLabel) + 14, GameData.fontHeight + 4, paramGraphics);
        UiUtil.drawTextWithShadow(this.backLabel, this.width + this.originX - 7, this.originY + this.height + 2, GameData.lineHeight, 3147014, 16765184, paramGraphics);
      }

      UiUtil.drawBox(this.originX, this.originY, this.width, this.height, 1184274, paramGraphics);

      UiUtil.drawPanelFrame(this.originX, this.originY, this.width, 25, 2828325, paramGraphics);

      UiUtil.drawTextWithShadow(this.title, this.originX + this.width / 2, this.originY + 5, GameData.colWidth, -1, 16762624, paramGraphics);

      this.model.drawRows(this.originX + 5, this.originY + 25 + 5, this.lastVisibleLine - (this.visibleRows - 1) < 0 ? 0 : this.lastVisibleLine - (this.visibleRows - 1), this.lastVisibleLine < this.visibleRows ? this.visibleRows - 1 : this.lastVisibleLine, paramGraphics, this.selectedGroup);

      InGameCanvas.drawScrollBar(this.model.lineCount() - 1, this.visibleRows, this.lastVisibleLine - this.visibleRows + 1, this.originX + this.width - 4, this.originY + 25, this.height - 25 - 8, paramGraphics);
    }

    if (this.mode != 1)
      if (this.mode == 2) {
        // Mode 2 places the arrows at a fixed y rather than under the box.
        GameData.drawVerticalArrows(paramGraphics, 343);
      }
      else
        GameData.drawVerticalArrows(paramGraphics, this.originY + this.height);
  }

  /**
   * Options entry [0] is a decimal flag byte using the same bit pairs as buttonMask, and [1] is
   * the text sent back. Returns the sendPacket result, or false when nothing is sent.
   */
  private boolean handleOption(int paramInt, String[] paramArrayOfString, boolean paramBoolean)
  {
    int i = 0;

    if (paramArrayOfString != null) {
      byte b = Byte.parseByte(paramArrayOfString[0]);
      if (paramBoolean)
      {
        if ((b >> 4 & 0x1) == 1) {
          this.host.popupOpen = false;
        }
        if ((b >> 2 & 0x1) == 1) {
          i = 1;
        }
        if ((b & 0x1) == 1)
          this.host.setState(GameSession.MODE_SEND);
      }
      else {
        if ((b >> 5 & 0x1) == 1) {
          this.host.popupOpen = false;
        }
        if ((b >> 3 & 0x1) == 1) {
          i = 1;
        }
        if ((b >> 1 & 0x1) == 1) {
          this.host.setState(GameSession.MODE_SEND);
        }
      }
      if (i != 0) {
        this.host.writer.reset();
        this.host.writer.write(paramBoolean);
        this.host.writer.write(paramArrayOfString[1]);
        if (this.extraData != null) {
          // The length is written as one byte and the loop counter is a byte, so extraData must
          // stay under 128 bytes.
          this.host.writer.write((byte)this.extraData.length); for (byte b1 = 0; b1 < this.extraData.length; b1 = (byte)(b1 + 1))
            this.host.writer.write(this.extraData[b1]);
        }
        else
          this.host.writer.write((byte)0);
        return this.host.connection.send(paramInt, this.host.writer.toBytes());
      }
      return false;
    }
    return false;
  }

  /**
   * Sends a 1 for OK or 0 for Back, then the length-prefixed extraData. extraData must be non-null
   * here.
   */
  private boolean sendAnswer(boolean paramBoolean1, boolean paramBoolean2) {
    if (paramBoolean2) {
      this.host.setState(GameSession.MODE_SEND);
    }
    this.host.writer.reset();
    if (paramBoolean1)
      this.host.writer.write((byte)1);
    else {
      this.host.writer.write((byte)0);
    }
    this.host.writer.write((byte)this.extraData.length); for (byte b = 0; b < this.extraData.length; b = (byte)(b + 1))
      this.host.writer.write(this.extraData[b]);
    return this.host.connection.send(this.actionCode, this.host.writer.toBytes());
  }
}
