/*
 * A static map decoration. load reads an animation id, alignment, grid cell and flip flags, and
 * turns the cell into a pixel position at the cell's center. Screen bounds can be computed only
 * once the shared animation resource is ready, so begin retries updateBounds on every call until
 * it sets the placed phase. begin then adds the prop to World's visible list or removes it as its
 * bounds enter or leave the view. drawShadow is the only draw method that renders; reset returns
 * the animation to ResourceCache.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class MapProp extends MapObject
{
    private Animation animation;

    public MapProp()
    {
        kind = 1;
        align = 1;
        depth = 0;
        layer = 1;
    }

    public final void reset()
    {
        super.reset();
        if (animation != null)
        {
            // Pairs with the acquire in load; the field is cleared so the next load acquires
            // again.
            ResourceCache.release(ResourceCache.TYPE_ANIMATION, animation.resourceId);
            animation = null;
        }
    }

    public final void load(InputStream stream)
    throws IOException
    {
        String id = String.valueOf(DataIO.readShort(stream));
        // An animation kept from an earlier load is reused and the newly read id is ignored, so
        // reset must run before switching animations.
        if (animation == null)
            animation = (Animation)ResourceCache.acquire(ResourceCache.TYPE_ANIMATION, id, false);
        align = (byte)stream.read();
        // Row comes before column in the stream; each is one unsigned byte.
        cellRow = (short)stream.read();
        cellCol = (short)stream.read();
        // Column 3 with cellWidth 16 and halfCellWidth 8 gives posX 56.
        posX = (short)(cellCol * game.cellWidth + game.halfCellWidth);
        posY = (short)(cellRow * game.cellHeight + game.halfCellHeight);
        int flags = stream.read();
        // Bit 1 flips horizontally, bit 0 vertically.
        flipX = (flags & 2) > 0;
        flipY = (flags & 1) > 0;
        updateBounds();
    }
    
    // Computes the screen bounds once the animation has been loaded.
    private void updateBounds()
    {
        if (phase == MapObject.STATE_NONE && animation != null && animation.isReady())
        {
            int w = animation.frameWidth;
            int h = animation.frameHeight;
            // Flipped, the left offset becomes -w - originX: w 20 with originX -5 gives -15
            // instead of -5.
            boundsLeft = (short)(flipX ? -w - animation.originX : animation.originX);
            boundsTop = (short)(flipY ? -h - animation.originY : animation.originY);
            boundsLeft = (short)(boundsLeft + posX);
            boundsTop = (short)(boundsTop + posY);
            boundsRight = (short)(boundsLeft + w);
            boundsBottom = (short)(boundsTop + h);
            phase = MapObject.STATE_PLACED;
        }
    }

    public final byte begin()
    {
        super.begin();
        updateBounds();
        // Returns 0 while the animation is still loading, so visibility is left alone.
        if (phase != MapObject.STATE_PLACED)
            return 0;
        // The right and bottom edges are compared inclusively against the view's left and top; the
        // other edges are compared exclusively.
        if (boundsRight >= game.viewLeft && boundsLeft < game.viewRight && boundsBottom >= game.viewTop && boundsTop < game.viewBottom)
        {
            if (!inView)
                game.addVisible(this, true);
        }
        else if (inView)
            game.removeVisible(this);
        return 1;
    }

    public final void drawBody(Graphics graphics)
    {
    }

    public final void drawFocus(Graphics graphics)
    {
    }

    public final void drawShadow(Graphics graphics)
    {
        if (!animation.isReady())
            return;
        int x = posX;
        int y = posY;
        // Anchor mode 0 draws from the cell's top-left corner rather than its center.
        if (animation.anchorMode == 0)
        {
            x -= game.halfCellWidth;
            y -= game.halfCellHeight;
        }
        x -= game.offsetX;
        y -= game.offsetY;
        // attach and detach bracket the single draw of frame 0 at the position relative to the
        // view.
        animation.attach(game);
        animation.draw(graphics, 0, x, y, flipX, flipY, null, (byte)0);
        animation.detach();
    }
}
