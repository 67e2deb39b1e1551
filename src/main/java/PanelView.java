/*
 * Paints a framed, filled rectangle that never takes keyboard focus. readFrom reads its border
 * style, fill style and fill colour after the base fields. draw passes them with the first palette
 * image to FrameRenderer, shifted up by the scroll. A touch inside it focuses the panel and
 * returns its id.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class PanelView extends ObjectBase {
    private byte borderStyle;
    private byte fillStyle;
    private int fillColor;

    public PanelView(UiPanel screen) {
        super(screen);
        kind = 4;
        focusable = false;
    }

    public final void readFrom(DataInputStream stream) {
        try {
            super.readFrom(stream);
            // Set again after super.readFrom, which may have read focusable from the stream.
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

    public final void draw(Graphics graphics, short scroll) {
        FrameRenderer.drawFrame(graphics, ColorPalette.images[0], borderStyle, fillStyle, width, height, fillColor, offsetX, offsetY - scroll, UiUtil.TOP_LEFT);
    }

    public final void onKey(int key) {}

    public final byte hitTest(int pointerX, int pointerY) {
        byte result = -1;
        // The hit box moves up by the scene's scroll offset, as draw does with its scroll.
        if (PointerInput.inBox(pointerX, pointerY, new int[]{offsetX, offsetY - scene.scrollOffset, offsetX + width, offsetY + this.height - scene.scrollOffset})) {
            scene.setFocus(id);
            result = id;
            PointerInput.resetPointer();
        }
        return result;
    }

    public final void reset() {}

    public final void setActive(boolean active) {}
}
