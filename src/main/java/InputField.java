/*
 * A text box that is read from a stream, drawn each frame with fill, border, caret and plain or
 * masked text, and that forwards input to its scene. Keys go to scene.handleKey, filtered by
 * inputMode, while taps inside the scrolled box report the field's id and can focus it. setActive
 * ties the field to the shared editor: activating copies this text into it, and deactivating stops
 * editing. The caret is placed from the editor's position but measured against this.text, so the
 * two texts must stay in step through setText.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Text input widget; the shared editor in GameMIDlet.editorState holds the caret and live text while
 * the field is focused.
 */
public final class InputField extends ObjectBase {
	/**
	 * 0 forwards only up and down keys, and only while editor navigation is enabled; any other
	 * value forwards every key.
	 */
	private byte inputMode = 0;
	byte inputType = 1;
	private byte flags;
	String text = "";
	private byte borderColor;
	private byte fillColor;
	private byte textColor;
	private byte focusTextColor;
	private byte revealTimer = 40;
	/**
	 * Masking takes a prefix of this string as long as the text, so password text must not exceed
	 * its 18 characters.
	 */
	private String maskText = "******************";
	private boolean focused = false;

	public InputField(UiPanel panel) {
		super(panel);
		this.kind = 2;
	}

	/**
	 * Reads seven bytes after the base fields in this fixed order; on IOException the fields not
	 * yet read keep their previous values.
	 */
	public final void readFrom(DataInputStream stream) {
		try {
			super.readFrom(stream);
			inputMode = stream.readByte();
			inputType = stream.readByte();
			flags = stream.readByte();
			borderColor = stream.readByte();
			fillColor = stream.readByte();
			textColor = stream.readByte();
			focusTextColor = stream.readByte();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void draw(Graphics graphics, short scroll) {
		int textColorIndex;

		// revealTimer counts up to 40; below 40 the last typed character is still shown in password
		// mode.
		if (this.revealTimer < 40)
			this.revealTimer++;

		graphics.setColor(ColorPalette.palette[this.fillColor]);
		graphics.fillRect(this.offsetX, this.offsetY - scroll, this.width, this.height);
		graphics.setColor(ColorPalette.palette[this.borderColor]);
		graphics.drawRect(this.offsetX, this.offsetY - scroll, this.width, this.height);

		if (this.focused) {
			// The caret blinks, drawn on 3 frames of every 6, at the width of the text before the
			// editor's caret plus the 4-pixel inset the text also uses.
			if (this.scene.frameCount % 6 < 3) {
				int textWidth = graphics.getFont().stringWidth(this.text.substring(0, GameMIDlet.editorState.caretPosition()));

				graphics.setColor(GameData.colorWhite);

				graphics.fillRect(this.offsetX + textWidth + 4, this.offsetY - scroll, 2, this.height);
			}

			textColorIndex = this.focusTextColor;
		} else {
			textColorIndex = this.textColor;
		}

		// Example: text "abc" draws as "**c" while revealTimer is under 40, then as "***".
		if (this.inputType == 2) {
			// Password mode: mask all but the last typed character while it is fresh
			if (this.revealTimer < 40)
				UiUtil.drawTextWithShadow(
						new StringBuffer(String.valueOf(this.maskText.substring(0, this.text.length() > 0 ? (this.text.length() - 1) : 0)))
								.append(this.text.length() >= 1 ? this.text.substring(this.text.length() - 1) : "").toString(),
						this.offsetX + 4, this.offsetY - scroll, UiUtil.TOP_LEFT, -1, ColorPalette.palette[textColorIndex], graphics);
			else
				UiUtil.drawTextWithShadow(this.maskText.substring(0, this.text.length()), this.offsetX + 4, this.offsetY - scroll, UiUtil.TOP_LEFT, -1, ColorPalette.palette[textColorIndex], graphics);
		} else {
			UiUtil.drawTextWithShadow(this.text, this.offsetX + 4, this.offsetY - scroll, UiUtil.TOP_LEFT, -1, ColorPalette.palette[textColorIndex], graphics);
		}
	}

	public final void onKey(int key) {
		if (this.inputMode == 0) {
			if (GameMIDlet.editorState.navigationEnabled && (key == -1 || key == -2))
				this.scene.handleKey(this.id, key);
		} else
			this.scene.handleKey(this.id, key);
	}

	/**
	 * Returns the field id on a hit, else -1; the box is shifted by the scene's scroll, and focus
	 * moves only if the field is focusable.
	 */
	public final byte hitTest(int pointerX, int pointerY) {
		byte hit = -1;

		if (PointerInput.inBox(pointerX, pointerY, new int[] { this.offsetX, this.offsetY - this.scene.scrollOffset, this.offsetX + this.width, this.offsetY + this.height - this.scene.scrollOffset })) {
			if (this.focusable) {
				this.scene.setFocus(this.id);
			}

			hit = this.id;
		}

		return hit;
	}

	public final void reset() {

	}

	public final void setActive(boolean active) {
		if (active) {
			GameMIDlet.editorState.active = true;
			GameMIDlet.editorState.setText(this.text);
		} else
			stopInput();
		
		this.focused = active;
	}

	public static void stopInput() {
		GameMIDlet.editorState.stopEditing();
		GameMIDlet.editorState.active = false;
	}

	/**
	 * With active false only this field changes, and the shared editor keeps whatever text it
	 * held.
	 */
	public final void setText(String text, boolean active) {
		this.text = text;
		
		if(active)
			GameMIDlet.editorState.setText(text);
	}
}
