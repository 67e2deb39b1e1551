/*
 * Shows text laid out by a Banner, either as a popup or as a full-screen list. The list scrolls
 * line by line and can step a highlight through groups of boxes. handleKey moves lastVisibleLine
 * and selectedGroup. On the confirm keys it acts either on the selected group's option or on the
 * menu's own OK and Back buttons. Both paths may clear the host's popupOpen, switch the host to
 * MODE_SEND, and send a reply through host.writer and host.connection. paint derives the visible
 * line range from lastVisibleLine and draws the window for the current mode.
 */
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
   * The shift applies after the subtraction, so the whole difference is halved to centre the box
   * plus its button row. height is already 200 here because fields initialise in order. With a
   * 16-pixel font: (360 - 200 - 16 - 4) >> 1 = 70.
   */
  int originY = 360 - height - GameData.fontHeight - 4 >> 1;
  /**
   * Counts the rows that fit below the 25-pixel title with 8 pixels of margin: (200 - 25 - 8) / 16
   * = 10 with a 16-pixel font.
   */
  private int visibleRows = (this.height - 25 - 8) / GameData.fontHeight;
  String okLabel;
  String backLabel;
  // even bits belong to OK, odd bits to Back: 0/1 change state, 2/3 send answer, 4/5 clear pending
  byte buttonMask = 0;
  /**
   * This is the message id sendAnswer uses; handleOption takes its id from the selected entry
   * instead.
   */
  int actionCode = 0;
  byte[] extraData;
  private GameSession host;
  byte mode = 0;

  public ScrollMenu(String title, String text, int color, GameSession host, byte mode) {
    this.okLabel = "ОК";
    this.backLabel = "Назад";
    this.mode = mode;
    // Mode 1 uses the full-screen size and its own row count.
    if (mode == 1) {
      this.width = 360;
      this.height = 304;
      this.originX = 10;
      this.originY = 30;
      this.visibleRows = (309 / GameData.fontHeight);
    }

    this.title = title;
    this.host = host;
    this.model = new Banner(text, color, (short)(this.width - 20));

    // With no groups there is no highlight, and -1 makes the confirm keys use the menu's own
    // buttons.
    if ((this.model.groups == null) || (this.model.groups.length == 0)) {
      this.selectedGroup = -1;
    }
    this.lastVisibleLine = (this.visibleRows - 1);
  }

  public final void handleKey(int key) {
    // Keys -1 and -3 move toward the top. While the view is past its first page, the view scrolls
    // one line if the previous group's last box lies at least two lines above the first visible
    // line. Otherwise that group is selected and the view jumps so its last box becomes the bottom
    // line, never less than visibleRows - 1.
    if ((key == -1) || (key == -3)) {
      if (this.lastVisibleLine > this.visibleRows - 1) {
        if (this.selectedGroup != -1) {
          if (this.selectedGroup > 0) {
            // Group entries are indexes into model.boxes, and element 3 of a box is compared as a
            // line index.
            int i = ((Integer)this.model.groups[(this.selectedGroup - 1)].lastElement()).intValue();
            int j = ((int[])this.model.boxes.elementAt(i))[3];
            if (this.lastVisibleLine > this.visibleRows - 1) {
              if (j < this.lastVisibleLine - this.visibleRows) {
                this.lastVisibleLine -= 1;
              }
              else {
                this.selectedGroup -= 1;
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
    else if ((key == -2) || (key == -4)) {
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
        // At the end of the text only the highlight can still advance, and never past the last
        // group.
        if ((this.selectedGroup == -1) || (this.selectedGroup >= this.model.groups.length - 1)) {
          return;
        }
        this.selectedGroup += 1;
      }
    }
    else if ((key != -6) && (key != -5))
    {
      if (key == -7) {
        if (this.selectedGroup != -1) {
          // Key -7 answers the selected group's option as a Back press, using element 1 of its
          // entry as the message id.
          handleOption(((short[])this.model.entries.elementAt(this.selectedGroup))[1], (String[])this.model.options.elementAt(this.selectedGroup), false);
        }
        else if (this.mode != 3)
        {
          if (this.backLabel != null) {
            // Without groups, Back uses the odd bits of buttonMask. Mode 3 ignores the menu's own
            // buttons.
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
        // OK uses the even bits: bit 4 clears popupOpen, bit 2 sends a reply, and bit 0 is passed
        // as closeScreen.
        if ((this.buttonMask >> 4 & 0x1) == 1) {
          this.host.popupOpen = false;
        }
        if ((this.buttonMask >> 2 & 0x1) == 1)
          sendAnswer(true, (this.buttonMask & 0x1) == 1);
      }
    }
  }

  public final void handleBackKey(int key)
  {
    int close = 0;

    // Without groups, both confirm keys and -7 close the popup. With groups only -7 closes it,
    // since the confirm keys act on the highlighted option.
    if (this.selectedGroup == -1) {
      if ((key == -6) || (key == -5) || (key == -7))
        close = 1;
    }
    else if (key == -7) {
      close = 1;
    }
    if (close != 0) {
      this.host.closePopup();
    }
  }

  public final void paint(Graphics g) {
    // Modes 1 and 2 draw the rows without a frame, and mode 1 adds a header and footer. Modes 0
    // and 3 draw the framed box with a title and buttons.
    if ((this.mode != 0) && (this.mode != 3)) {
      if (this.mode == 1) {
        UiUtil.drawHeader(this.title, g);
        UiUtil.drawFooter(this.okLabel, this.backLabel, g);
        // First drawn line is lastVisibleLine-visibleRows+1 clamped to 0; last is lastVisibleLine, or at least
        // visibleRows-1.
        this.model.drawRows(this.originX, this.originY, this.lastVisibleLine - (this.visibleRows - 1) < 0 ? 0 : this.lastVisibleLine - (this.visibleRows - 1), this.lastVisibleLine < this.visibleRows ? this.visibleRows - 1 : this.lastVisibleLine, g, this.selectedGroup);

        InGameCanvas.drawScrollBar(this.model.lineCount() - 1, this.visibleRows, this.lastVisibleLine - this.visibleRows + 1, this.width - 4, this.originY, this.height, g);
      }
      else if (this.mode == 2) {
        this.model.drawRows(this.originX, this.originY, this.lastVisibleLine - (this.visibleRows - 1) < 0 ? 0 : this.lastVisibleLine - (this.visibleRows - 1), this.lastVisibleLine < this.visibleRows ? this.visibleRows - 1 : this.lastVisibleLine, g, this.selectedGroup);

        InGameCanvas.drawScrollBar(this.model.lineCount() - 1, this.visibleRows, this.lastVisibleLine - this.visibleRows + 1, this.width - 4, this.originY, this.height, g);
      }
    }
    else
    {
      g.setColor(3223593);
      g.fillRect(this.originX, this.originY + this.height - 1, this.width, 27);

      if (this.selectedGroup != -1) {
        g.setColor(GameData.colorWhite);
      }
      else {
        // The logo is drawn centred at x 180 in the button row, only when there is no highlight.
        g.drawImage(GameData.logoImage, 180, this.originY + this.height + 7, Graphics.TOP | Graphics.HCENTER);
      }

      if (this.okLabel != null) {
        UiUtil.drawButtonFrame(this.originX, this.originY + this.height, GameData.smallFont.stringWidth(this.okLabel) + 14, GameData.fontHeight + 4, g);

        UiUtil.drawTextWithShadow(this.okLabel, this.originX + 7, this.originY + this.height + 2, UiUtil.TOP_LEFT, 3147014, 16765184, g);
      }

      if (this.backLabel != null) {
        // Back is right-aligned. Its frame starts 14 pixels plus the label width left of the box's
        // right edge, and its text ends 7 pixels inside that edge.
        UiUtil.drawButtonFrame(this.width + this.originX - 14 - GameData.smallFont.stringWidth(this.backLabel), this.originY + this.height, GameData.smallFont.stringWidth(this.backLabel) + 14, GameData.fontHeight + 4, g);
        UiUtil.drawTextWithShadow(this.backLabel, this.width + this.originX - 7, this.originY + this.height + 2, Graphics.TOP | Graphics.RIGHT, 3147014, 16765184, g);
      }

      UiUtil.drawBox(this.originX, this.originY, this.width, this.height, 1184274, g);

      UiUtil.drawPanelFrame(this.originX, this.originY, this.width, 25, 2828325, g);

      UiUtil.drawTextWithShadow(this.title, this.originX + this.width / 2, this.originY + 5, Graphics.TOP | Graphics.HCENTER, -1, 16762624, g);

      this.model.drawRows(this.originX + 5, this.originY + 25 + 5, this.lastVisibleLine - (this.visibleRows - 1) < 0 ? 0 : this.lastVisibleLine - (this.visibleRows - 1), this.lastVisibleLine < this.visibleRows ? this.visibleRows - 1 : this.lastVisibleLine, g, this.selectedGroup);

      // The scroll bar sits 4 pixels inside the right edge and spans only the row area below the
      // title.
      InGameCanvas.drawScrollBar(this.model.lineCount() - 1, this.visibleRows, this.lastVisibleLine - this.visibleRows + 1, this.originX + this.width - 4, this.originY + 25, this.height - 25 - 8, g);
    }

    // Mode 1 draws no arrows. Mode 2 puts them at y 343, and the other modes put them just below
    // the box.
    if (this.mode != 1)
      if (this.mode == 2) {
        GameData.drawVerticalArrows(g, 343);
      }
      else
        GameData.drawVerticalArrows(g, this.originY + this.height);
  }

  private boolean handleOption(int messageId, String[] option, boolean ok)
  {
    int send = 0;

    if (option != null) {
      // option[0] holds the flags as decimal text, in the same bit layout as buttonMask. A
      // non-numeric string makes Byte.parseByte throw NumberFormatException.
      byte flags = Byte.parseByte(option[0]);
      if (ok)
      {
        if ((flags >> 4 & 0x1) == 1) {
          this.host.popupOpen = false;
        }
        if ((flags >> 2 & 0x1) == 1) {
          send = 1;
        }
        if ((flags & 0x1) == 1)
          this.host.setState(GameSession.MODE_SEND);
      }
      else {
        if ((flags >> 5 & 0x1) == 1) {
          this.host.popupOpen = false;
        }
        if ((flags >> 3 & 0x1) == 1) {
          send = 1;
        }
        if ((flags >> 1 & 0x1) == 1) {
          this.host.setState(GameSession.MODE_SEND);
        }
      }
      // The reply is the OK/Back boolean, then the option's second string, then a length byte and
      // the extra bytes, or a single zero byte when there are none. The method returns whatever
      // connection.send returns.
      if (send != 0) {
        this.host.writer.reset();
        this.host.writer.write(ok);
        this.host.writer.write(option[1]);
        if (this.extraData != null) {
          this.host.writer.write((byte)this.extraData.length); for (byte i = 0; i < this.extraData.length; i = (byte)(i + 1))
            this.host.writer.write(this.extraData[i]);
        }
        else
          this.host.writer.write((byte)0);
        return this.host.connection.send(messageId, this.host.writer.toBytes());
      }
      return false;
    }
    return false;
  }

  private boolean sendAnswer(boolean ok, boolean closeScreen) {
    if (closeScreen) {
      this.host.setState(GameSession.MODE_SEND);
    }
    // Unlike handleOption, the answer here is a byte 1 or 0 with no option string, and it is sent
    // under actionCode.
    this.host.writer.reset();
    if (ok)
      this.host.writer.write((byte)1);
    else {
      this.host.writer.write((byte)0);
    }
    // extraData.length is read here without a null check, so extraData must be set before a
    // buttonMask send bit can trigger this call.
    this.host.writer.write((byte)this.extraData.length); for (byte i = 0; i < this.extraData.length; i = (byte)(i + 1))
      this.host.writer.write(this.extraData[i]);
    return this.host.connection.send(this.actionCode, this.host.writer.toBytes());
  }
}
