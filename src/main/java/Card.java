import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Filled, framed card (panel object type 7). A collapsed card is hidden unless it is the panel's
 * selected object, which UiPanel then draws over its siblings.
 */
public final class Card extends ObjectBase {
	boolean collapsed;
	private byte fillColor;
	private byte borderColor;

	public Card(UiPanel panel) {
		super(panel);
		this.kind = 7;
	}

	public final void readFrom(DataInputStream stream) {
		try {
			super.readFrom(stream);
			// Read order follows the resource: base fields, collapsed, fill, border. On
			// IOException the fields read so far stay.
			collapsed = stream.readBoolean();
			fillColor = stream.readByte();
			borderColor = stream.readByte();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void draw(Graphics graphics, short scroll) {
		graphics.setColor(ColorPalette.palette[fillColor]);
		graphics.fillRect(offsetX, offsetY - scroll, width, height);
		graphics.setColor(ColorPalette.palette[borderColor]);
		graphics.drawRect(offsetX, offsetY - scroll, width, height);
	}

	public final void onKey(int key) {
		scene.handleKey(id, key);
	}

	/**
	 * A tap inside the card takes focus and consumes the pointer.
	 */
	public final byte hitTest(int x, int y) {
		byte hit = -1;
		// The box is tested in screen coordinates, shifted by scene.scrollOffset.
		if (PointerInput.inBox(x, y, new int[] { offsetX, offsetY - scene.scrollOffset,
				offsetX + width, offsetY + height - scene.scrollOffset })) {
			scene.setFocus(id);
			hit = id;
			// The pointer is reset so the same tap reaches no other object.
			PointerInput.resetPointer();
		}
		return hit;
	}

	public final void reset() {
	}

	public final void setActive(boolean active) {
	}
}
