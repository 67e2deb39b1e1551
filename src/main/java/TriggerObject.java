/*
 * A kind-1 panel element that can be selected, drawn as text (mode 0) or an image (mode 1), with
 * colors given as indexes into ColorPalette.palette. Selection comes from a pointer hit or from
 * setActive and changes how it is drawn. Keys go to the scene together with this element's id. The
 * text is not read from the stream, and reset clears it.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TriggerObject extends ObjectBase {
    byte mode;
    boolean drawBorder;
    boolean drawHighlight;
    boolean drawFill;
    byte textColor;
    byte highlightColor;
    byte fillColor;
    byte borderColor;
    byte imageIndex;
    String text;
    private boolean selected;

    public TriggerObject(UiPanel panel) {
        super(panel);
        this.selected = false;
        this.kind = 1;
    }

    @Override
    public final void readFrom(DataInputStream in) {
        try {
            super.readFrom(in);
            // The stream order is mode, image index, then the border, highlight and fill flags,
            // then the text, highlight, fill and border color indexes; a read error is printed and
            // leaves the later fields unchanged.
            this.mode = in.readByte();
            this.imageIndex = in.readByte();
            this.drawBorder = in.readBoolean();
            this.drawHighlight = in.readBoolean();
            this.drawFill = in.readBoolean();
            this.textColor = in.readByte();
            this.highlightColor = in.readByte();
            this.fillColor = in.readByte();
            this.borderColor = in.readByte();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void draw(Graphics g, short scroll) {
        // When selected, the fill is painted first so border and text lie on top. With a border,
        // the text is drawn in textColor and then again in highlightColor or textColor.
        if (this.mode == 0) {
            if (this.selected) {
                if (this.drawFill) {
                    g.setColor(ColorPalette.palette[this.fillColor]);
                    g.fillRect(this.offsetX, this.offsetY - scroll, this.width, this.height);
                }
                if (this.drawBorder) {
                    g.setColor(ColorPalette.palette[this.borderColor]);
                    g.drawRect(this.offsetX, this.offsetY - scroll, this.width, this.height);
                    UiUtil.drawTextWithShadow(this.text, this.offsetX, this.offsetY - scroll, UiUtil.TOP_LEFT, -1, ColorPalette.palette[this.textColor], g);
                }
                if (this.drawHighlight) {
                    UiUtil.drawTextWithShadow(this.text, this.offsetX, this.offsetY - scroll, UiUtil.TOP_LEFT, -1, ColorPalette.palette[this.highlightColor], g);
                } else {
                    UiUtil.drawTextWithShadow(this.text, this.offsetX, this.offsetY - scroll, UiUtil.TOP_LEFT, -1, ColorPalette.palette[this.textColor], g);
                }
            } else {
                UiUtil.drawTextWithShadow(this.text, this.offsetX, this.offsetY - scroll, UiUtil.TOP_LEFT, -1, ColorPalette.palette[this.textColor], g);
            }
        } else if (this.mode == 1) {
            // In image mode, selection only adds a border rectangle.
            g.drawImage(ColorPalette.images[this.imageIndex], this.offsetX, this.offsetY - scroll, UiUtil.TOP_LEFT);
            if (this.selected) {
                g.setColor(ColorPalette.palette[this.borderColor]);
                g.drawRect(this.offsetX, this.offsetY - scroll, this.width, this.height);
            }
        }
    }

    @Override
    public final void onKey(int key) {
        this.scene.handleKey(this.id, key);
    }

    @Override
    public final byte hitTest(int x, int y) {
        byte hit = -1;
        // Hits count only when focusable is set; the box is shifted by the scene scroll to match
        // drawn positions.
        if (PointerInput.inBox(x, y, new int[]{this.offsetX, this.offsetY - this.scene.scrollOffset, this.offsetX + this.width, this.offsetY + this.height - this.scene.scrollOffset}) && this.focusable) {
            hit = this.id;
            this.selected = true;
            // The previously focused child is fetched before focus moves, and if it is of kind 10
            // it is marked highlighted.
            ObjectBase previous = this.scene.getChild(this.scene.selectedId);
            this.scene.setFocus(this.id);
            if (previous.kind == 10) {
                ((MenuEntry) previous).highlighted = true;
            }
            this.scene.setFocus(this.id);
            PointerInput.resetPointer();
        }
        return hit;
    }

    @Override
    public final void reset() {
        this.text = null;
    }

    @Override
    public final void setActive(boolean active) {
        // Lets the scene set or clear the selected look.
        this.selected = active;
    }
}
