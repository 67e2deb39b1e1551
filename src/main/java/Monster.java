import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Map object drawn from a shared animation resource placed at a grid cell.
 */
public final class Monster extends Widget
{
    private Animation dialog;

    public Monster()
    {
        kind = (byte)1;
        align = (byte)1;
        depth = (byte)0;
        layer = (byte)1;
    }

    public final void reset()
    {
        super.reset();
        if (dialog != null)
        {
            // Releases the shared animation so its resource count stays balanced with acquire in
            // load.
            ResourceCache.release(ResourceCache.TYPE_ANIMATION, dialog.resourceId);
            dialog = null;
        }
    }

    public final void load(InputStream stream)
    throws IOException
    {
        String id = String.valueOf(DataIO.readShort(stream));
        if (dialog == null)
            dialog = (Animation)ResourceCache.acquire(ResourceCache.TYPE_ANIMATION, id, false);
        align = (byte)stream.read();
        // The row is read before the column; both are converted to pixel centres from the cell
        // size.
        y = (short)stream.read();
        x = (short)stream.read();
        LayoutBox layout = game;
        index = (short)(x * layout.cellWidth + game.halfCellWidth);
        layout = game;
        needsConfirm = (short)(y * layout.cellHeight + game.halfCellHeight);
        // Bit 1 flips horizontally and bit 0 vertically; both also choose the side of the origin
        // used for the bounds.
        int flags = stream.read();
        focusable = (flags & 2) > 0;
        enabled = (flags & 1) > 0;
        updateBounds();
    }
    
    // Computes the screen bounds once the animation has been loaded.
    private void updateBounds()
    {
        // Runs only once, when the animation is ready; until then begin returns 0 and nothing is
        // drawn.
        if (phase == 0 && dialog != null && dialog.isReady())
        {
            int w = dialog.frameWidth;
            int h = dialog.frameHeight;
            xOffset = (short)(focusable ? -w - dialog.originX : dialog.originX);
            yOffset = (short)(enabled ? -h - dialog.originY : dialog.originY);
            xOffset = (short)((int)xOffset + (int)index);
            yOffset = (short)((int)yOffset + (int)needsConfirm);
            widthHint = (short)((int)xOffset + w);
            heightHint = (short)((int)yOffset + h);
            phase = Widget.STATE_FOCUSED;
        }
    }

    public final byte begin()
    {
        super.begin();
        updateBounds();
        if (phase != Widget.STATE_FOCUSED)
            return (byte)0;
        // Adds the object to the visible list when its bounds meet the view and removes it when
        // they leave it.
        boolean hovered = widthHint >= game.focusRow && xOffset < game.hoverX && heightHint >= game.viewTop && yOffset < game.hoverY;
        if (hovered)
        {
            if (!pressed)
                game.addVisible(this, true);
        }
        else if (pressed)
            game.removeVisible(this);
        return (byte)1;
    }

    public final void drawBody(Graphics graphics)
    {
    }

    public final void drawFocus(Graphics graphics)
    {
    }

    public final void drawShadow(Graphics graphics)
    {
        if (!dialog.isReady())
            return;
        int x = index;
        int y = needsConfirm;
        // With anchor mode 0 the frame is drawn from the cell corner, not its centre.
        if (dialog.anchorMode == 0)
        {
            x -= game.halfCellWidth;
            y -= game.halfCellHeight;
        }
        x -= game.offsetX;
        y -= game.offsetY;
        dialog.attach(game);
        dialog.draw(graphics, 0, x, y, focusable, enabled, null, (byte)0);
        dialog.detach();
    }
}
