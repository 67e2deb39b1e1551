/*
 * A kind-11 panel element that only displays. It draws a label from buttonLabels, plain in mode 0
 * or shadowed in mode 1, plus an optional image, all raised by the scroll amount. readFrom reads
 * four bytes after the base fields. Keys, reset and activation do nothing, and a pointer hit only
 * moves focus to it.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SpriteObject extends ObjectBase {
    private byte mode;
    private byte labelIndex;
    private byte imageIndex;
    byte variant;

    public SpriteObject(UiPanel panel) {
        super(panel);
        this.mode = 0;
        this.labelIndex = -1;
        this.variant = 0;
        this.kind = 11;
    }

    @Override
    public final void readFrom(DataInputStream in) {
        try {
            super.readFrom(in);
            // The order is variant, mode, label index, image index; a read error is printed and
            // leaves the later fields unchanged.
            this.variant = in.readByte();
            this.mode = in.readByte();
            this.labelIndex = in.readByte();
            this.imageIndex = in.readByte();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void draw(Graphics g, short scroll) {
        if (this.mode == 0) {
            // In mode 0 a labelIndex of -1 draws nothing; mode 1 has no such guard.
            if (this.labelIndex != -1) {
                UiUtil.drawText(ColorPalette.buttonLabels[this.labelIndex], this.offsetX, this.offsetY - scroll, g);
            }
        } else if (this.mode == 1) {
            UiUtil.drawTextWithShadow(ColorPalette.buttonLabels[this.labelIndex], this.offsetX, this.offsetY - scroll, UiUtil.TOP_LEFT, 3147014, 16765184, g);
        }
        // An overlay image is drawn in either mode unless imageIndex is -1.
        if (this.imageIndex != -1) {
            g.drawImage(ColorPalette.images[this.imageIndex], this.offsetX, this.offsetY - scroll, UiUtil.TOP_LEFT);
        }
    }

    @Override
    public final void onKey(int key) {
    }

    @Override
    public final byte hitTest(int x, int y) {
        byte hit = -1;
        // The hit box moves with the scene scroll to match the drawn position. A hit focuses this
        // element, returns its id and resets the pointer so the tap is not handled again.
        if (PointerInput.inBox(x, y, new int[]{this.offsetX, this.offsetY - this.scene.scrollOffset, this.offsetX + this.width, this.offsetY + this.height - this.scene.scrollOffset})) {
            this.scene.setFocus(this.id);
            hit = this.id;
            PointerInput.resetPointer();
        }
        return hit;
    }

    @Override
    public final void reset() {
    }

    @Override
    public final void setActive(boolean active) {
    }
}
