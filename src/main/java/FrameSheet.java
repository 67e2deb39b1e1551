import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A frame sheet: frames of differing size cut from one image, each drawn from a pivot (the map's
 * tiles in MapLayer, the actors' bodies).
 */
final class FrameSheet {
	private Image image;
	/** Six bytes a frame: x and y in the image, width, height, pivot x and pivot y. */
	byte[] frameData;

	FrameSheet(Image image, byte[] frameData) {
		this.image = image;
		this.frameData = frameData;
	}

	final boolean isLoaded() {
		return image != null;
	}

	/** Draws a frame with its pivot at (x, y); a mirrored frame measures its pivot from the other side. */
	final void drawFrame(Graphics g, int frame, int x, int y, boolean flipX, boolean flipY, byte flags) {
		// Six bytes a frame, so frame 3's data starts at byte 18.
		int base = frame * 6;
		int w = frameData[base + 2] & 0xff;
		int h = frameData[base + 3] & 0xff;
		// A mirrored frame keeps its pivot the same distance from the other edge. With width 16
		// and pivot byte -5, the left edge is at x-5 unmirrored and at x-10 mirrored.
		int offsetX = flipX ? -(w - 1) - frameData[base + 4] : frameData[base + 4];
		int offsetY = flipY ? -(h - 1) - frameData[base + 5] : frameData[base + 5];
		// TRANS_MIRROR flips left to right and TRANS_MIRROR_ROT180 flips top to bottom. Both flips
		// together make a half turn.
		int transform = flipX ? (flipY ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR) : (flipY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
		DataIO.drawRegion(g, image, frameData[base] & 0xff, frameData[base + 1] & 0xff, w, h, transform, x + offsetX, y + offsetY,
				Graphics.TOP | Graphics.LEFT);
	}
}
