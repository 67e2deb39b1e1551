import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Check boxes (panel object type 9): one option a line, each with a toggle that is 1 when checked
 * and -1 when not. Fire or left soft flips the option under the cursor; up and down move the
 * cursor and leave the object at either end.
 */
public final class CheckBoxList extends ObjectBase {
	String[] options = new String[0];
	byte[] toggles = new byte[0];
	private byte cursor = 0;
	private byte textColor;
	private byte boxColor;
	private boolean focused = false;

	public CheckBoxList(UiPanel panel) {
		super(panel);
		this.kind = 9;
	}

	public final void readFrom(DataInputStream stream) {
		try {
			super.readFrom(stream);
			textColor = stream.readByte();
			boxColor = stream.readByte();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * With no toggles given every option starts unchecked.
	 */
	public final void setOptions(String[] options, byte[] toggles) {
		this.options = options;
		if (toggles == null) {
			// Filled with -1 because a new array holds 0, which draw would show as checked.
			toggles = new byte[options.length];
			for (int i = 0; i < toggles.length; i++)
				toggles[i] = -1;
		}
		// The array passed in is kept, not copied, so flips show in the caller's array.
		this.toggles = toggles;
		cursor = 0;
	}

	public final void draw(Graphics graphics, short scroll) {
		int lineHeight = GameData.fontHeight + 2;
		for (int i = 0; i < options.length; i++) {
			int top = offsetY - scroll + i * lineHeight;
			graphics.setColor(ColorPalette.palette[boxColor]);
			graphics.drawRect(offsetX, top + 2, 10, 10);
			// Anything but -1, 0 included, draws as checked.
			if (toggles[i] != -1)
				graphics.fillRect(offsetX + 3, top + 5, 5, 5);
			UiUtil.drawTextWithShadow(options[i], offsetX + 14, top, UiUtil.TOP_LEFT, -1,
					focused && i == cursor ? 16762624 : ColorPalette.palette[textColor], graphics);
		}
	}

	public final void onKey(int key) {
		if (key == -5 || key == -6) {
			flip();
		} else if (key == -1 && cursor > 0) {
			// At the first or last option the key falls through to scene.handleKey, which leaves
			// the object.
			cursor--;
		} else if (key == -2 && cursor < options.length - 1) {
			cursor++;
		} else
			scene.handleKey(id, key);
	}

	/**
	 * A tap on an option moves the cursor there. Tapping the object again, the tap the panel takes
	 * as a confirm, also flips that option.
	 */
	public final byte hitTest(int x, int y) {
		byte hit = -1;
		int lineHeight = GameData.fontHeight + 2;
		if (PointerInput.inBox(x, y, new int[] { offsetX, offsetY - scene.scrollOffset,
				offsetX + width, offsetY + options.length * lineHeight - scene.scrollOffset })) {
			int index = (y - offsetY + scene.scrollOffset) / lineHeight;
			// Guards taps below the last option line.
			if (index < options.length) {
				cursor = (byte) index;
				// Only a tap on the object that was last hit flips; a first tap only moves the
				// cursor.
				if (scene.lastHit == id)
					flip();
			}
			scene.setFocus(id);
			hit = id;
			PointerInput.resetPointer();
		}
		return hit;
	}

	private void flip() {
		// A toggles array passed in may be shorter than options, so the cursor is checked against
		// it.
		if (cursor < toggles.length)
			toggles[cursor] = toggles[cursor] == -1 ? (byte) 1 : (byte) -1;
	}

	public final void reset() {
		// setOptions must run again before the next draw or key.
		options = null;
		toggles = null;
	}

	public final void setActive(boolean active) {
		focused = active;
	}
}
