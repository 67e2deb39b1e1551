import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The in-game canvas that GameScreen hands over to after login.
 */
public class GameScreen2 extends Canvas {
    static byte displayMode;
    GameMIDlet midlet;

    public GameScreen2(GameMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
    }

    /**
     * Reports the device property whose name the code keeps hidden (GameData.javaSpecVersionBytes);
     * the name is not decoded here, so the property counts as absent.
     */
    static boolean hasProperty() {
        return false;
    }

    /**
     * A scroll bar ending at x: the track of the given height and a thumb sized and placed by
     * the visible part of total; nothing when everything fits.
     */
    static void drawScrollBar(int total, int visible, int position, int x, int y, int height, Graphics g) {
        if (total <= visible) {
            return;
        }
        int thumb = height * visible / total;
        g.setColor(0x303030);
        g.fillRect(x - 4, y, 4, height);
        g.setColor(GameData.colorGold);
        g.fillRect(x - 4, y + (height - thumb) * position / (total - visible), 4, thumb);
    }

    /** The rows [first, last) of a window of at most size rows that keeps index in view. */
    static int[] visibleRange(int total, int size, int index) {
        int first = index - size + 1 < 0 ? 0 : index - size + 1;
        int last = first + size > total ? total : first + size;
        return new int[]{first, last};
    }
}
