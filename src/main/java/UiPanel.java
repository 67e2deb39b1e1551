/*
 * A scrollable panel of widgets loaded from a binary layout: a header, then typed child records,
 * each built as its widget class and kept in a Hashtable keyed by the decimal text of its id.
 * handleKey moves the selection along each child's direction links, and updateScroll keeps the
 * newly selected child's bottom edge in view. handleEvent and pointerEvent turn soft keys and
 * repeated taps into the static pendingAction, and leave the acting widget in focused. paint draws
 * the children at the current scroll offset, plus a scroll bar.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class UiPanel {
	public int frameCount = 0;
	short posX;
	short posY;
	short width;
	short height;
	public byte selectedId;
	short contentSize;
	public short scrollOffset;
	private short scrollPos;
	byte softKeyMode;
	/**
	 * Static, so one pending action is shared by every panel; -1 means none.
	 */
	static byte pendingAction = -1;
	int lastResult;
	Hashtable children;
	private ObjectBase focused;
	private short paddingX;
	private short paddingY;
	byte lastHit;

	public UiPanel() {
		children = new Hashtable();
		softKeyMode = -1;
		focused = null;
		lastHit = 0;
		// -1000 means the last key moved the selection, or that no key has come yet; handleKey
		// stores the key itself when the selection stays put.
		lastResult = -1000;
	}

	/**
	 * Keys -1, -2, -3 and -4 follow the child's upId, downId, leftId and rightId. Any other key,
	 * or a link of -1, keeps the selection, so lastResult becomes the key: -5 gives lastResult -5.
	 */
	public final void handleKey(byte objectId, int key) {
		lastResult = -1000;
		ObjectBase source = getChild(objectId);
		if (key == -1) {
			if (source.upId != -1)
				selectedId = source.upId;
		} else if (key == -2) {
			if (source.downId != -1)
				selectedId = source.downId;
		} else if (key == -3) {
			if (source.leftId != -1)
				selectedId = source.leftId;
		} else if (key == -4) {
			if (source.rightId != -1)
				selectedId = source.rightId;
		}
		if (selectedId == objectId) {
			lastResult = key;
		} else {
			ObjectBase targetSource = getChild(selectedId);
			if (source.kind == 10 && targetSource.kind == 10)
				((MenuEntry)source).highlighted = false;
			source.setActive(false);
			targetSource.setActive(true);
			updateScroll((short)(targetSource.offsetY + targetSource.height));
		}
	}

	/**
	 * Does nothing while selectedId is -1 or names no child; otherwise objectId must name an
	 * existing child.
	 */
	public final void setFocus(byte objectId) {
		if (selectedId == -1)
			return;
		lastResult = -1000;
		ObjectBase current = getChild(selectedId);
		if (current == null)
			return;
		current.setActive(false);
		selectedId = objectId;
		ObjectBase target = getChild(objectId);
		target.setActive(true);
		focused = target;
		updateScroll((short)(target.offsetY + target.height));
	}

	/**
	 * Scrolls just far enough for targetRow, a bottom edge, to fit. With posY 20, height 200 and
	 * targetRow 260 the offset is 40, and any targetRow of 220 or less resets it to 0. scrollPos
	 * becomes 240 here, for the scroll bar.
	 */
	private void updateScroll(short targetRow) {
		if (targetRow - (posY + height) > 0) {
			scrollOffset = (short)(targetRow - (posY + height));
		} else
			scrollOffset = 0;
		scrollPos = (short)(targetRow - posY);
	}

	public final ObjectBase getFocused() {
		return focused;
	}

	public final void clearFocus() {
		focused = null;
		pendingAction = -1;
	}

	/**
	 * Forwards the key to the selected child, then maps it to pendingAction by softKeyMode: 0
	 * accepts -5 or -6, 1 accepts -5 or -7, and 2 maps -7 to 1.
	 */
	public final void handleEvent(int key) {
		ObjectBase target = null;
		if (selectedId != -1) {
			if ((target = getChild(selectedId)) == null)
				return;
			target.onKey(key);
		}
		if (softKeyMode == 0) {
			if (key == -5 || key == -6)
				pendingAction = 0;
		} else if (softKeyMode == 1) {
			if (key == -5 || key == -7)
				pendingAction = 1;
		} else if (softKeyMode == 2) {
			if (key == -5 || key == -6) {
				pendingAction = 0;
			} else if (key == -7)
				pendingAction = 1;
		}
		// While any action is pending, even one left from an earlier key, focused becomes the
		// selected child, or null when nothing is selected.
		if (pendingAction != -1) {
			focused = target;
		}
	}

	public final void paint(Graphics targetGraphics) {
		if (frameCount < 16777215)
			frameCount++;
		else
			frameCount = 0;
		// The clip is set only while scrolled, and it is reset to the full 360 by 360 screen at
		// the end.
		if (scrollOffset > 0) {
			targetGraphics.setClip(posX, posY, width, height);
		}
		Enumeration pool = children.elements();
		while (pool.hasMoreElements()) {
			ObjectBase item;
			// Collapsed cards (kind 7) are skipped here, and a selected collapsed card is drawn
			// after the rest so it ends up on top. Hashtable order is unspecified, so overlapping
			// children have no fixed stacking.
			if ((item = (ObjectBase)pool.nextElement()).kind == 7
					&& ((Card)item).collapsed)
				continue;
			item.draw(targetGraphics, scrollOffset);
		}
		ObjectBase foregroundItem;
		if (selectedId != -1
				&& (foregroundItem = getChild(selectedId)) != null
				&& foregroundItem.kind == 7 && ((Card)foregroundItem).collapsed)
			foregroundItem.draw(targetGraphics, scrollOffset);
		// scroll bar, shown only when the content is taller than the panel
		short maxVal = contentSize;
		short minVal = height;
		short relativePos = scrollPos;
		int barX = posX + width - 3;
		short barY = posY;
		short barHeight = height;
		Graphics graphics = targetGraphics;
		int viewVal;
		int lineCount;
		int segHeight;
		if (maxVal > minVal) {
			graphics.setColor(8021322);
			graphics.drawRect(barX - 4, barY, 4, barHeight);
			graphics.setColor(16375552);
			// With contentSize 500 and height 200, lineCount is 500/200 + 1 = 3, plus 1 for the
			// remainder of 100, giving 4, so the thumb is 200/4 = 50 pixels tall.
			lineCount = maxVal / minVal + 1;
			if (maxVal % minVal > 0)
				lineCount++;
			segHeight = minVal / lineCount;
			// A scrollPos of 450 gives viewVal 2 and a thumb at posY + 100 + 50/4 = posY + 112. A
			// scrollPos of height or less pins the thumb to the top, and one equal to contentSize
			// pins it to the bottom.
			if (relativePos > minVal) {
				viewVal = relativePos / minVal;
				if (relativePos == maxVal) {
					graphics.fillRect(barX - 3, barY + barHeight - segHeight, 2,
							segHeight);
				} else
					graphics.fillRect(barX - 3, barY + viewVal * segHeight
							+ relativePos % minVal / lineCount, 2, segHeight);
			} else
				graphics.fillRect(barX - 3, barY, 2, segHeight);
		}
		if (scrollOffset > 0)
			targetGraphics.setClip(0, 0, 360, 360);
	}

	/**
	 * Header order: x and y, padded by 60 and 20, then width, height, selected id, one skipped
	 * byte, content size and scroll position, then the children. A missing resource or a short
	 * read is printed and leaves the panel partly loaded.
	 */
	public final void loadResource(String path) {
		paddingX = 60;
		paddingY = 20;
		DataInputStream input = null;
		try {
			input = new DataInputStream(getClass()
					.getResourceAsStream(path));
			posX = (short)(input.readShort() + paddingX);
			posY = (short)(input.readShort() + paddingY);
			width = input.readShort();
			height = input.readShort();
			selectedId = input.readByte();
			input.readByte();
			contentSize = input.readShort();
			scrollPos = input.readShort();
			readChildren(input);
			if (selectedId == -1)
				return;
			setFocus(selectedId);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (input != null)
					input.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Reads the same format as loadResource, but from a stream the caller owns, which is left
	 * open.
	 */
	public final void load(DataInputStream input) {
		paddingX = 60;
		paddingY = 20;
		try {
			posX = (short)(input.readShort() + paddingX);
			posY = (short)(input.readShort() + paddingY);
			width = input.readShort();
			height = input.readShort();
			selectedId = input.readByte();
			input.readByte();
			contentSize = input.readShort();
			scrollPos = input.readShort();
			readChildren(input);
			if (selectedId == -1)
				return;
			setFocus(selectedId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void readChildren(DataInputStream input) throws IOException {
		// The count is a signed byte, so a value above 127 reads as negative and loads no
		// children.
		int childCount = input.readByte();
		for (byte index = 0; index < childCount; index++) {
			ObjectBase child;
			byte objectType = input.readByte();
			if (objectType == 1) {
				(child = new TriggerObject(this)).readFrom(input);
				// Children go in by their own id, so an id that repeats replaces the earlier
				// child. Unknown object types are skipped without reading their data, which
				// misaligns the rest of the stream.
				children.put(String.valueOf(child.id), child);
			} else if (objectType == 9) {
				(child = new CheckBoxList(this)).readFrom(input);
				children.put(String.valueOf(child.id), child);
			} else if (objectType == 11) {
				SpriteObject sprite;
				(sprite = new SpriteObject(this)).readFrom(input);
				children.put(String.valueOf(sprite.id), sprite);
				// softKeyMode records which kinds of sprite are present: 0 only kind 0, 1 only kind
				// 1, 2 both.
				if (sprite.variant == 0) {
					if (softKeyMode == -1) {
						softKeyMode = 0;
					} else if (softKeyMode == 1) {
						softKeyMode = 2;
					}
				} else if (sprite.variant == 1) {
					if (softKeyMode == -1) {
						softKeyMode = 1;
					} else if (softKeyMode == 0) {
						softKeyMode = 2;
					}
				}
			} else if (objectType == 7) {
				(child = new Card(this)).readFrom(input);
				children.put(String.valueOf(child.id), child);
			} else if (objectType == 4) {
				(child = new PanelView(this)).readFrom(input);
				children.put(String.valueOf(child.id), child);
			} else if (objectType == 2) {
				(child = new InputField(this)).readFrom(input);
				children.put(String.valueOf(child.id), child);
			} else if (objectType == 8) {
				(child = new TableView(this)).readFrom(input);
				children.put(String.valueOf(child.id), child);
			} else if (objectType == 6) {
				(child = new MoneyItem(this)).readFrom(input);
				children.put(String.valueOf(child.id), child);
			} else if (objectType == 10) {
				(child = new MenuEntry(this, new UiPanel())).readFrom(input);
				children.put(String.valueOf(child.id), child);
			} else if (objectType == 3) {
				(child = new FormTextBox(this)).readFrom(input);
				children.put(String.valueOf(child.id), child);
			} else if (objectType == 5) {
				(child = new LabeledBar(this)).readFrom(input);
				children.put(String.valueOf(child.id), child);
			} else if (objectType == 12) {
				(child = new BoardView(this)).readFrom(input);
				children.put(String.valueOf(child.id), child);
			}
		}
	}

	/**
	 * Children are asked in Hashtable order, and the first hit decides. A hit on the same cell id
	 * as the last tap sets pendingAction 0, while a new cell only records lastHit and focused. A
	 * focused menu entry stops the search, and each other child that misses clears pendingAction.
	 */
	public final void pointerEvent(int x, int y) {
		if (pendingAction == 0) {
			pendingAction = -1;
		}
		Enumeration iterator = children.elements();
		while (iterator.hasMoreElements()) {
			ObjectBase child;
			byte cellId = (child = (ObjectBase)iterator.nextElement()).hitTest(x, y);
			if (child.kind == 10) {
				if (((MenuEntry)child).focused)
					return;
				continue;
			} else if (cellId >= 0) {
				if (lastHit == cellId) {
					pendingAction = 0;
				} else {
					lastHit = cellId;
					focused = child;
					pendingAction = -1;
				}
				return;
			}
			pendingAction = -1;
		}
	}

	/**
	 * Deactivates the selected child and selects id 0, without activating that child or scrolling.
	 */
	public final void resetFocus() {
		ObjectBase source;
		if ((source = getChild(selectedId)) != null)
			source.setActive(false);
		selectedId = 0;
	}

	/**
	 * Each child's reset runs before the table is emptied; clearing pendingAction affects every
	 * panel, since it is static.
	 */
	public final void clearChildren() {
		Enumeration elements = children.elements();
		while (elements.hasMoreElements()) {
			((ObjectBase)elements.nextElement()).reset();
		}
		children.clear();
		pendingAction = -1;
	}

	public final ObjectBase getChild(byte id) {
		ObjectBase child;
		if (((child = (ObjectBase)children.get(String.valueOf(id)))) == null)
			return null;
		return child;
	}
}
