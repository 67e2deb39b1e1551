/*
 * A menu row that owns a UiPanel: it reads its own fields and then the panel's from one stream,
 * draws itself with the panel when focused or highlighted, and routes keys and pointer hits either
 * to the panel or to the enclosing scene. The selected flag decides who gets keys, and an
 * owner.lastResult of -1000 means the panel did not act.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public final class MenuEntry extends ObjectBase {
	String caption;
	UiPanel owner;
	boolean selected;
	boolean highlighted = false;
	boolean focused = false;

	public MenuEntry(UiPanel parent, UiPanel owner) {
		super(parent);
		this.owner = owner;
		// Kind 10 lets hitTest recognise menu entries among the scene's children before casting
		// them.
		this.kind = 10;
	}

	public final void readFrom(DataInputStream stream) {
		try {
			super.readFrom(stream);
			// The panel's data follows the entry's own fields in the stream, so the two reads must
			// stay in this order.
			this.owner.load(stream);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public final void draw(Graphics graphics, short scrollOffset) {
		// Positions are stored unscrolled; subtracting the offset gives the screen row, while
		// hitTest compares against the unscrolled offsetY.
		short drawY = (short)(this.offsetY - scrollOffset);
		if (this.focused) {
			graphics.setColor(8021322);
			graphics.drawRoundRect(this.offsetX - 1, drawY - 4, this.width, this.height + 5, 8, 8);
			UiUtil.drawTextWithShadow(this.caption, this.offsetX + 3, drawY + 2, UiUtil.TOP_LEFT, -1, 16762624, graphics);
			graphics.setColor(1184274);
			graphics.drawLine(this.offsetX + 1, drawY + this.height, this.offsetX + this.width - 2, drawY + this.height);
			graphics.drawLine(this.offsetX + 1, drawY + this.height + 1, this.offsetX + this.width - 2, drawY + this.height + 1);
			graphics.drawLine(this.offsetX + 1, drawY, this.offsetX + this.width - 2, drawY);
			graphics.drawLine(this.offsetX + 1, drawY - 1, this.offsetX + this.width - 2, drawY - 1);
			if (this.selected) {
				graphics.setColor(16776960);
				// The corners switch between two insets every two frames, which makes them blink.
				if (this.scene.frameCount % 4 < 2) {
					UiUtil.drawCorners(this.offsetX + 1, drawY + 1, this.width - 2, this.height - 2, graphics);
				} else {
					UiUtil.drawCorners(this.offsetX + 2, drawY + 2, this.width - 4, this.height - 4, graphics);
				}
			}

			this.owner.paint(graphics);
		} else {
			UiUtil.drawOutlineBox(this.offsetX, drawY, this.width, this.height, 2499361, graphics);
			UiUtil.drawTextWithShadow(this.caption, this.offsetX + 3, drawY + 2, UiUtil.TOP_LEFT, -1, GameData.colorWhite, graphics);
			if (this.highlighted) {
				UiUtil.drawTextWithShadow(this.caption, this.offsetX + 3, drawY + 2, UiUtil.TOP_LEFT, -1, 16762624, graphics);
				this.owner.paint(graphics);
			}
		}

	}

	public final void onKey(int key) {
		// While selected, key -2 hands focus back to the panel's first child and any other key
		// goes to the scene; otherwise the panel sees the key first, and only a result other than
		// -1000 lets -1 select this entry or -2 reach the scene.
		if (this.selected) {
			if (key == -2) {
				this.selected = false;
				this.owner.setFocus((byte)0);
			} else {
				this.scene.handleKey(this.id, key);
			}
		} else {
			this.owner.handleEvent(key);
			if (this.owner.lastResult != -1000) {
				if (key == -1) {
					this.selected = true;
					this.owner.resetFocus();
				} else if (key == -2) {
					this.scene.handleKey(this.id, key);
				}
			}
		}

		// Cleared after every key so a stale result is not seen by the next one.
		this.owner.lastResult = -1000;
	}

	public final byte hitTest(int x, int y) {
		if (y >= 333) {
			return -1;
		} else {
			byte result = -1;
			int[] hitRect = new int[]{this.offsetX, this.offsetY, this.offsetX + this.width, this.offsetY + this.height};
			int[] ownerRect = new int[]{this.owner.posX, this.owner.posY, this.owner.posX + this.owner.width, this.owner.posY + this.owner.height};
			// A hit on the entry itself takes focus, clears highlighted on every other kind-10
			// child, sets the panel's lastHit to -2 and returns this entry's id.
			if (PointerInput.inBox(x, y, hitRect)) {
				this.focused = true;
				this.selected = true;
				this.highlighted = true;
				this.scene.setFocus(this.id);
				Enumeration enumeration = this.scene.children.elements();
				while (enumeration.hasMoreElements()) {
					ObjectBase entry;
					if ((entry = (ObjectBase) enumeration.nextElement()).kind == 10 && entry.id != this.id) {
						((MenuEntry) entry).highlighted = false;
					}
				}

				this.owner.lastHit = -2;
				result = this.id;
				PointerInput.resetPointer();
				return result;
			}

			if (PointerInput.inBox(x, y, ownerRect)) {
				// Panel hits are forwarded only once the entry is highlighted; either way the
				// entry stops being selected.
				if (this.highlighted) {
					this.focused = true;
					this.highlighted = true;
					this.scene.setFocus(this.id);
					this.owner.pointerEvent(x, y);
				}
				this.selected = false;
			} else {
				this.focused = false;
				this.selected = false;
				// The size check guards the lookup of the selected child; a kind-12 child is a
				// BoardView whose focus is dropped.
				if (this.owner.children.size() != 0 && this.owner.getChild(this.owner.selectedId).kind == 12) {
					((BoardView) this.owner.getChild(this.owner.selectedId)).focused = false;
				}
			}
			return result;
		}
	}

	/**
	 * Leaves owner null, so any later call that touches the owner fails, including a second reset.
	 */
	public final void reset() {
		this.caption = null;
		this.owner.clearChildren();
		this.owner = null;
	}

	public final void setActive(boolean active) {
		this.focused = active;
		if (this.focused) {
			this.highlighted = true;
			this.selected = true;
		}

		// Activation also highlights and selects the entry; in both cases the panel's first child,
		// if present, is made inactive.
		if (this.owner.getChild((byte) 0) != null) {
			this.owner.getChild((byte) 0).setActive(false);
		}
	}

	/**
	 * Always returns the panel's first child; the index argument is not read.
	 */
	public final BoardView getCurrentItem(int index) {
		return (BoardView) this.owner.getChild((byte) 0);
	}
}
