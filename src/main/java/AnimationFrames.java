/*
 * Draws the current frame of a looping tile animation from a table of three-byte frames. The frame
 * is picked by the shared animation counter modulo frameCount.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimationFrames {
    public Animation animation;
    public byte[] frames;
    public byte offsetX = 0;
    public byte offsetY = 0;
    public byte frameCount;

    public final void draw(Graphics graphics, int x, int y, boolean flipX, boolean flipY) {
        // Each frame takes three bytes: two tile coordinates and a flag byte
        int offset = animation.frameCounter % frameCount * 3;
        byte flags;
        // A set top bit marks a blank frame, so nothing is drawn.
        if (((flags = this.frames[offset + 2]) & 0x80) != 0) {
            return;
        }
        // Bits 2 and 1 invert the caller's mirroring on each axis.
        boolean mirrorX = (flags & 2) > 0 ? !flipX : flipX;
        boolean mirrorY = (flags & 1) > 0 ? !flipY : flipY;
        animation.sheet.drawCell(graphics, this.frames[offset], this.frames[offset + 1], x, y, mirrorX, mirrorY);
    }
}
