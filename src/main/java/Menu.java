/*
 * Builds a centred, scrollable list on a 360 by 360 area, numbering the labels and appending a
 * back item as the last entry. Keys and taps move the selection and leave a pending command that
 * the caller reads once with takeCommand: an item index, -1 for none or a disabled item, or -2 for
 * back. draw must run before handlePointer, because draw stores the header height and the first
 * shown row that map a tap to an item.
 */
import javax.microedition.lcdui.Graphics;

public final class Menu {
	private int x;
	private int y;
	private int width;
	private int height;
	String[] items;
	private String[] headers = null;
	private byte[] colorIndexes = null;
	byte selected;
	byte count;
	private byte headerCount = 0;
	byte style = 1;
	private byte highlightColor = 4;
	private byte dimColor = 5;
	private byte shadowColor = 6;
	private byte normalColor = 2;
	private byte visibleCount;
	byte[] disabledItems = null;
	private byte pendingCommand = -1;
	boolean active = false;
	/**
	 * Pixel height of the header rows, stored by draw and used by handlePointer to start the tap
	 * zone below them.
	 */
	private int headerHeight;
	/** The first item row drawn by the last draw call; a tap's row counts from it. */
	private byte firstShown;

	public Menu(String[] items) {
		buildItems(items);

		int maxWidth = 0;

		for (int i = 0; i < this.count; i++) {
			int curWidth;

			if ((curWidth = UiUtil.stringWidth(this.items[i])) > maxWidth)
				maxWidth = curWidth;
		}

		// Width is the widest numbered label plus two font heights; height is one row per item
		// plus 10, capped at 360. Example: fontHeight 20 and 4 labels give 5 items, height 110, y
		// 125 and 5 visible rows.
		this.width = (GameData.fontHeight << 1) + maxWidth;
		this.height = (((this.count * GameData.fontHeight + 10) > 360) ? 360 : (this.count * GameData.fontHeight + 10));
		this.x = 180 - (this.width >> 1);
		this.y = 180 - (this.height >> 1);
		this.visibleCount = (byte) ((this.height - 10) / GameData.fontHeight);
	}

	public Menu(String[] items, String[] headers) {
		// Headers are set before buildItems so it can record their count; their rows add to the
		// height and their widths to the width.
		this.headers = headers;
		buildItems(items);

		int maxWidth = 0;

		for (int i = 0; i < this.count; i++) {
			int curWidth;

			if ((curWidth = UiUtil.stringWidth(this.items[i])) > maxWidth)
				maxWidth = curWidth;
		}

		for (int i = 0; i < headers.length; i++) {
			int curWidth;

			if ((curWidth = UiUtil.stringWidth(headers[i])) > maxWidth)
				maxWidth = curWidth;
		}

		this.width = (GameData.fontHeight << 1) + maxWidth;
		this.height = (((this.count + headers.length) * GameData.fontHeight + 10) > 360 ? 360
				: ((this.count + headers.length) * GameData.fontHeight + 10));
		this.x = 180 - (this.width >> 1);
		this.y = 180 - (this.height >> 1);
		this.visibleCount = (byte) ((this.height - 10) / GameData.fontHeight);
	}

	private void buildItems(String[] labels) {
		if (this.headers != null)
			this.headerCount = (byte) this.headers.length;

		// One slot beyond the labels holds the back item; count is a byte, so at most 126 labels
		// fit.
		this.count = (byte) (labels.length + 1);
		this.items = new String[this.count];

		for (int i = 0; i < labels.length; i++) {
			// Items 0 to 8 get the prefixes "1." to "9.", item 9 gets "#." and item 10 gets "*.",
			// matching the keys onKey accepts; later items get no prefix.
			if (i <= 8)
				this.items[i] = new StringBuffer(String.valueOf(i + 1)).append(".").append(labels[i]).toString();
			else if (i == 9)
				this.items[i] = new StringBuffer("#.").append(labels[i]).toString();
			else if (i == 10)
				this.items[i] = new StringBuffer("*.").append(labels[i]).toString();
			else
				this.items[i] = labels[i];
		}

		this.items[this.count - 1] = "0. Назад";
		this.colorIndexes = null;
	}

	/**
	 * Copies one index per label and adds 0 for the back item; draw then colors every item from
	 * GameData.qualityColors, so the array must cover all labels.
	 */
	public final void setColorIndexes(byte[] indexes) {
		this.colorIndexes = new byte[indexes.length + 1];

		for (byte b = 0; b < indexes.length; b = (byte) (b + 1))
			this.colorIndexes[b] = indexes[b];

		this.colorIndexes[indexes.length] = 0;
	}

	public final void setDisabledItems(byte[] disabledItems) {
		this.disabledItems = disabledItems;
	}

	/**
	 * Returns the pending command and clears it, so each command is read only once.
	 */
	public final byte takeCommand() {
		byte command = this.pendingCommand;
		this.pendingCommand = -1;

		return command;
	}

	public final void clearCommand() {
		this.pendingCommand = -1;
	}

	// Digit, '#' and '*' keys pick an item directly; '0' acts as back
	public final void onKey(int key) {
		byte lastIndex = (byte) (this.count - 1);

		// Keys '1' to '9' pick items 0 to 8, '#' picks item 9 and '*' picks item 10, each only
		// when that item is a label, and the key then acts as fire; '0' acts as back. Example:
		// with 3 labels, '5' would pick item 4, which is past the labels, so the key is ignored.
		if (key >= 49 && key <= 57) {
			if ((key - 49) <= (lastIndex - 1)) {
				this.selected = (byte) (key - 49);
				key = -5;
			}
		} else if (key == 35) {
			if (9 <= (lastIndex - 1)) {
				this.selected = 9;
				key = -5;
			}
		} else if (key == 42) {
			if (10 <= (lastIndex - 1)) {
				this.selected = 10;
				key = -5;
			}
		} else if (key == 48)
			key = -7;

		// Up and down wrap between the first item and the back item.
		if (key == -1) {
			if (this.selected == 0)
				this.selected = lastIndex;
			else
				this.selected = (byte) (this.selected - 1);
		} else if (key == -2) {
			if (this.selected == lastIndex)
				this.selected = 0;
			else
				this.selected = (byte) (this.selected + 1);
		} else if (key == -5 || key == -6) {
			// The back item yields -2; a label yields its index, or -1 when disabled; a selection
			// past the last item yields -1.
			if (this.selected <= lastIndex) {
				if (this.selected == lastIndex) {
					this.pendingCommand = -2;
				} else {
					this.pendingCommand = resolveItem(this.selected);
				}
			} else {
				this.pendingCommand = -1;
			}
		} else {
			// (byte) 0xFE is -2, the same back command that choosing the back item gives.
			if (key == -7)
				this.pendingCommand = (byte) (0xFE);
		}
	}

	private byte resolveItem(byte index) {
		if (isDisabled(index)) {
			return -1;
		} else {
			return index;
		}
	}

	/**
	 * Linear scan of the disabled list; a null list means nothing is disabled.
	 */
	private boolean isDisabled(byte index) {
		boolean result = false;

		if (this.disabledItems != null) {
			for (byte b1 = 0; b1 < this.disabledItems.length; b1 = (byte) (b1 + 1)) {
				if (index == this.disabledItems[b1])
					return true;
			}

			return result;
		} else
			return result;
	}

	public final void handlePointer() {
		byte lastIndex = (byte) (this.count - 1);
		byte hit;

		// The tap zone starts below the headers at the first item row, one font height per row;
		// pollZone returns a row within the shown window, so firstShown is added to reach the item
		// index.
		PointerInput.zoneLeft = this.x;
		PointerInput.zoneTop = (this.y + 5) + headerHeight;
		PointerInput.zoneW = this.width;
		PointerInput.zoneStep = GameData.fontHeight;
		PointerInput.zoneH = GameData.fontHeight * this.items.length;

		if ((hit = PointerInput.pollZone(true)) != -1)
			this.selected = (byte) (hit + this.firstShown);

		// A second tap confirms the current selection like fire and sets active; otherwise active
		// is cleared and the pending command is left as it was.
		if (PointerInput.consumeSecondTap()) {
			this.active = true;

			if (this.selected == lastIndex) {
				this.pendingCommand = -2;
			} else
				this.pendingCommand = resolveItem(this.selected);
		} else
			this.active = false;

		new StringBuffer("command = ").append(this.pendingCommand).toString();
	}

	public final void draw(Graphics graphics) {
		// Style 0 draws a shadowed box, style 1 a small box, and any other value draws no frame.
		if (this.style == 0)
			UiUtil.drawShadowBox(this.x, this.y, this.width, this.height, -2, graphics);
		else if (this.style == 1)
			UiUtil.drawSmallBox(this.x, this.y, this.width, this.height, 0, graphics);

		for (int i = 0; i < this.headerCount; i++) {
			UiUtil.drawTextWithShadow(this.headers[i], this.x + 5, this.y + 5 + i * GameData.fontHeight,
					UiUtil.TOP_LEFT, ColorPalette.palette[this.shadowColor], ColorPalette.palette[this.dimColor],
					graphics);
		}

		headerHeight = this.headerCount * GameData.fontHeight;
		int top = this.y + this.headerCount * GameData.fontHeight;

		byte startIndex;
		byte endIndex;
		byte visibleItems = (byte) (this.visibleCount - this.headerCount);

		// Scroll the visible window so the selected item stays on screen
		if (this.count > visibleItems)
			if (this.selected + 1 > visibleItems) {
				startIndex = (byte) (this.selected + 1 - visibleItems);
				endIndex = (byte) (startIndex + visibleItems);
			} else {
				startIndex = 0;
				endIndex = visibleItems;
			}
		else {
			startIndex = 0;
			endIndex = this.count;
		}
		this.firstShown = startIndex;

		for (byte i = startIndex; i < endIndex; i++) {
			if (this.selected == i) {
				// The highlight bar is drawn only when highlightColor is a valid palette index.
				if (this.highlightColor >= 0 && this.highlightColor < ColorPalette.palette.length) {
					graphics.setColor(ColorPalette.palette[this.highlightColor]);
					graphics.fillRect(this.x + 5, top + 5 + (i - startIndex) * GameData.fontHeight,
							this.width - 10, GameData.fontHeight);
				}

				// Given color indexes override all other colors; otherwise disabled items use
				// palette entry 10, the selected item dimColor and the rest normalColor.
				UiUtil.drawTextWithShadow(this.items[i], 180, top + 5 + (i - startIndex) * GameData.fontHeight,
						Graphics.TOP | Graphics.HCENTER, ColorPalette.palette[this.shadowColor],
						this.colorIndexes == null ? (isDisabled(i) ? ColorPalette.palette[10]
								: ColorPalette.palette[this.dimColor]) : GameData.qualityColors[this.colorIndexes[i]],
						graphics);
			} else {
				UiUtil.drawTextWithShadow(this.items[i], 180, top + 5 + (i - startIndex) * GameData.fontHeight,
						Graphics.TOP | Graphics.HCENTER, ColorPalette.palette[this.shadowColor],
						this.colorIndexes == null ? (isDisabled(i) ? ColorPalette.palette[10]
								: ColorPalette.palette[this.normalColor]) : GameData.qualityColors[this.colorIndexes[i]],
						graphics);
			}
		}

		if (this.count > visibleItems) {
			int scrollHeight = this.height - this.headerCount * GameData.fontHeight;

			graphics.setColor(8021322);
			graphics.drawRect((this.x + this.width) - 4, top, 4, scrollHeight);
			graphics.setColor(16375552);

			// The track is split into one segment per possible window start. Example: 12 items and
			// 5 item rows give 8 starts, and selected 7 puts the thumb at segment 3.
			int segmentHeight = scrollHeight / (this.count - visibleItems + 1);

			if (this.selected > visibleItems - 1) {
				// The last item pins the thumb to the track bottom, so the remainder of the
				// division leaves no gap below it.
				if (this.selected == this.count - 1)
					graphics.fillRect((this.x + this.width) - 3, (top + scrollHeight) - segmentHeight, 2,
							segmentHeight);
				else
					graphics.fillRect((this.x + this.width) - 3, top + (this.selected - visibleItems + 1) * segmentHeight, 2,
							segmentHeight);
			} else {
				graphics.fillRect((this.x + this.width) - 3, top, 2, segmentHeight);
			}
		}
	}
}
