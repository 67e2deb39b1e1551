import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Non-focusable framed box; it still takes focus when touched.
 */
public final class PanelView extends ObjectBase {
    private byte borderStyle;
    private byte fillStyle;
    private int fillColor;

    public PanelView(MenuScreen screen) {
        super(screen);
        type = 4;
        focusable = false;
    }

    public final void load(DataInputStream stream) {
        try {
            super.load(stream);
            // Set again after super.load, which may have read focusable from the stream.
            focusable = false;
            borderStyle = stream.readByte();
            fillStyle = stream.readByte();
            fillColor = stream.readInt();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    public final void paint(Graphics graphics, short scroll) {
        FrameRenderer.drawFrame(graphics, Resources.images[0], borderStyle, fillStyle, width, height, fillColor, x, y - scroll, Theme.frameStyle);
    }

    public final void keyPressed(int key) {}

    public final byte pointerPressed(int pointerX, int pointerY) {
        byte result = -1;
        // The hit box is shifted by the screen scroll, so touches land on the panel as drawn.
        if (Touch.isInside(pointerX, pointerY, new int[]{x, y - screen.scrollY, x + width, y + this.height - screen.scrollY})) {
            screen.setFocus(id);
            result = id;
            // The touch is consumed here so later components do not also react to it.
            Touch.reset();
        }
        return result;
    }

    public final void clear() {}

    public final void setFocused(boolean focused) {}
}
