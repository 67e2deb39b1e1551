import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Text box (panel object type 3): a one-line label, drawn only while showLabel is set, and a text
 * wrapped to the box width and shown one page at a time. page is the page shown, counted from 1,
 * and pageCount the number of pages.
 */
public final class FormTextBox extends ObjectBase {
	String label;
	boolean showLabel = false;
	private String[] lines;
	int page = 1;
	int pageCount = 0;
	private byte textColor;

	public FormTextBox(UiPanel panel) {
		super(panel);
		this.kind = 3;
	}

	public final void readFrom(DataInputStream stream) {
		try {
			super.readFrom(stream);
			textColor = stream.readByte();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Wraps text to the current width into pages of as many lines as the height holds, and shows
	 * the first page.
	 */
	public final void setText(String text) {
		// Wrapped to the width at this call; a later width change needs setText again.
		lines = UiUtil.wrapText(text, width, GameData.smallFont);
		int pageLines = height / GameData.fontHeight;
		// A box lower than one line still shows one line a page.
		if (pageLines < 1)
			pageLines = 1;
		// Rounds up: 7 lines at 3 a page give 3 pages. Empty text gives 0 pages while page stays
		// 1.
		pageCount = (lines.length + pageLines - 1) / pageLines;
		page = 1;
	}

	public final void draw(Graphics graphics, short scroll) {
		if (showLabel && label != null)
			UiUtil.drawTextWithShadow(label, offsetX, offsetY - scroll, UiUtil.TOP_LEFT, -1,
					ColorPalette.palette[textColor], graphics);
		if (lines != null) {
			int pageLines = height / GameData.fontHeight;
			if (pageLines < 1)
				pageLines = 1;
			// page counts from 1; a page past pageCount starts beyond the last line and draws
			// nothing.
			int first = (page - 1) * pageLines;
			for (int i = first; i < first + pageLines && i < lines.length; i++)
				UiUtil.drawTextWithShadow(lines[i], offsetX, offsetY - scroll + (i - first) * GameData.fontHeight,
						UiUtil.TOP_LEFT, -1, ColorPalette.palette[textColor], graphics);
		}
	}

	/**
	 * A label takes no keys of its own; directions move the focus on.
	 */
	public final void onKey(int key) {
		scene.handleKey(id, key);
	}

	public final byte hitTest(int x, int y) {
		// Never takes a tap, so it cannot gain focus by pointer.
		return -1;
	}

	public final void reset() {
		label = null;
		lines = null;
	}

	public final void setActive(boolean active) {
	}
}
