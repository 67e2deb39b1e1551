/*
 * A panel widget of kind 5 that splits its box into segments, each starting at a stored x position
 * with its own label colour. It draws the labels along one row, over an optional filled and
 * bordered background. readFrom reads the layout from a stream and sizes labels, but leaves its
 * entries null, and reset sets the array to null. hitTest moves panel focus to this bar when a
 * pointer lands inside its scrolled box.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class LabeledBar extends ObjectBase {

	public String[] labels;

	private short[] positions;

	byte[] colorIndices;

	private byte bgColorIndex;

	private byte borderColorIndex;

	private short labelY;

	/**
	 * The labels' anchor, which picks the layout: HCENTER centres each label in its span, LEFT
	 * wraps it to fit.
	 */
	int anchor = Graphics.TOP | Graphics.HCENTER;

	public LabeledBar(UiPanel panel) {
		super(panel);
		kind = 5;
	}

	public final void readFrom(DataInputStream stream) {
		try {
			super.readFrom(stream);
			// Stream order: segment count, border colour index, a position and a colour index per
			// segment, then the background colour index and the label y.
			byte segmentCount = stream.readByte();
			borderColorIndex = stream.readByte();
			labels = new String[segmentCount];
			positions = new short[segmentCount];
			colorIndices = new byte[segmentCount];
			for (int i = 0; i < segmentCount; i++) {
				positions[i] = stream.readShort();
				colorIndices[i] = stream.readByte();
			}
			bgColorIndex = stream.readByte();
			labelY = stream.readShort();
			labelY += 20;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void draw(Graphics g, short scroll) {
		// The background is drawn only when both colour indices are set; -1 in either one skips
		// it.
		if (bgColorIndex > -1 && borderColorIndex > -1) {
			g.setColor(ColorPalette.palette[bgColorIndex]);
			g.fillRect(offsetX, offsetY - scroll, width, height);
			g.setColor(ColorPalette.palette[borderColorIndex]);
			g.drawRect(offsetX, offsetY - scroll, width, height);
		}
		if (positions.length > 0)
			for (int i = 0; i < labels.length; i++)
				if (anchor == (Graphics.TOP | Graphics.HCENTER)) {
					int textX;
					// A label is centred between its start and the next segment's start: positions
					// 10 and 50 with offsetX 0 give x 30. The last label instead sits half the bar
					// width past its own start.
					if (i != labels.length - 1)
						textX = offsetX
								+ (positions[i + 1] - positions[i] >> 1)
								+ positions[i];
					else
						textX = offsetX + positions[labels.length - 1]
								+ (width >> 1);
					UiUtil.drawTextWithShadow(labels[i], textX, labelY
							- scroll, anchor, -1,
							ColorPalette.palette[colorIndices[i]], g);
				} else if (anchor == UiUtil.TOP_LEFT) {
					int textWidth;
					// The wrap width is the gap to the next position; the last segment runs to the
					// bar's right edge, offsetX + width.
					if (i != labels.length - 1)
						textWidth = positions[i + 1] - positions[i];
					else
						textWidth = offsetX + width - positions[i];
					String[] wrappedLines = UiUtil
							.wrapText(labels[i], textWidth,
									GameData.smallFont);
					// Wrapped lines stack one font height apart below labelY.
					for (int j = 0; j < wrappedLines.length; j++)
						UiUtil.drawTextWithShadow(wrappedLines[j],
								positions[i], labelY - scroll
										+ GameData.fontHeight * j, anchor,
								-1,
								ColorPalette.palette[colorIndices[i]],
								g);
				}
	}

	public final void onKey(int key) {
	}

	public final byte hitTest(int x, int y) {
		byte hit = -1;
		if (PointerInput.inBox(x, y, new int[] { offsetX,
				offsetY - scene.scrollOffset,
				offsetX + width, offsetY + height - scene.scrollOffset })) {
			scene.setFocus(id);
			hit = id;
			PointerInput.resetPointer();
		}
		return hit;
	}

	public final void reset() {
		labels = null;
	}

	public final void setActive(boolean active) {
	}
}
