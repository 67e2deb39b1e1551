/**
 * Holds static pointer state for a touch screen: the latest pointer, press and release positions
 * sit in fields that hold -1 when empty. Each consume method tests one of those positions against
 * a fixed or configured rectangle, and on a hit resets the position or the rectangle to -1, so one
 * tap is reported once. trackZone and pollZone turn a position inside a configured strip into a
 * row or column index and set secondTap when the same index is hit again, which consumeSecondTap
 * reports and clears. The arrow-button rectangles depend on the GameData draw flags and offsets.
 */
public final class PointerInput
{
    public static int hitW;
    public static int hitH;
    public static int hitAX;
    public static int hitBX;    
    public static int hitTop;
    
    /**
     * Latest pointer position; -1 on both axes means none is pending.
     */
    static int pointerX = -1;
    static int pointerY = -1;
    
    static int dragX = -1;
    static int dragY = -1;
    
    static int pressedX = -1;
    static int pressedY = -1;
    
    static int releaseX = -1;
    static int releaseY = -1;
    
    static int lastX = -1;
    static int lastY = -1;
    
    static int zoneLeft = 0;
    static int zoneTop = 0;
    static int zoneW = 0;
    static int zoneH = 0;    
    static int zoneStep = 0;
    
    static int zoneIndex = 0;
    /**
     * Index last picked by trackZone; set to -1 after a soft-key tap or a consumed second tap.
     */
    public static int selectedIndex = 0;
    
    static boolean secondTap = false;
    
    public static int lastEvent = 0;

    public static boolean consumeSecondTap()
    {
        boolean result = false;
        if (secondTap)
        {
            result = true;
            secondTap = false;
            selectedIndex = -1;
        }
        return result;
    }

    /**
     * Edges are inclusive: with targetX 0 and width 46, every x from 0 to 46 hits. Target and
     * point arguments alternate.
     */
    public static boolean inRect(int targetX, int pointX, int targetY, int pointY, int width, int height)
    {
        boolean result = false;
        if (pointX <= targetX + width && pointX >= targetX && pointY <= targetY + height && pointY >= targetY)
            result = true;
        return result;
    }
    
    /**
     * box is {left, top, right, bottom}, all inclusive.
     */
    public static boolean inBox(int pointX, int pointY, int[] box)
    {
        boolean result = false;
        if (pointX >= box[0] && pointX <= box[2] && pointY >= box[1] && pointY <= box[3])
            result = true;
        return result;
    }

    /**
     * Two buttons of one size on one row: consumeHitA tests the one at aX, consumeHitB the one at
     * bX, both with their top edge at top.
     */
    public static void setHitArea(int aX, int bX, int top, int width, int height)
    {
        hitAX = aX;
        hitTop = top;
        hitW = width;
        hitH = height;        
        hitBX = bX;
    }

    /**
     * Reports a pending press and clears it; either coordinate at -1 counts as no press.
     */
    public static boolean consumeFirstTap()
    {
        boolean result = false;
        if (pressedX != -1 && pressedY != -1)
        {
            result = true;
            pressedY = -1;
            pressedX = -1;
        }
        return result;
    }

    public static boolean consumeLeftSoftTap()
    {
        boolean result = false;
        // Soft-key zones 46x24 at y 336: the left corner for the left soft key, x 314 for the right.
        if (inRect(0, releaseX, 336, releaseY, 46, 24))
        {
            // Clearing the release makes a second call for the same tap return false, and the
            // selection state is dropped too.
            releaseY = -1;
            releaseX = -1;
            selectedIndex = -1;
            secondTap = false;
            result = true;
            System.out.println("--------");
        }
        return result;
    }

    public static boolean consumeRightSoftTap()
    {
        boolean result = false;
        if (inRect(314, releaseX, 336, releaseY, 46, 24))
        {
            releaseY = -1;
            releaseX = -1;
            selectedIndex = -1;
            secondTap = false;
            result = true;
        }
        return result;
    }
    
    public static boolean consumeFastView()
    {
        boolean result = false;
        // Tests the pointer position, not the release, against a 50x27 rectangle at 151,333.
        if (inRect(151, pointerX, 333, pointerY, 50, 27))
        {
            pointerY = -1;
            pointerX = -1;
            result = true;
            System.out.println("isPointerFastViewKey");
        }
        return result;
    }

    public static void resetPointer()
    {
        pointerY = -1;
        pointerX = -1;
    }

    public static void resetDrag()
    {
        dragY = -1;
        dragX = -1;
    }

    /**
     * Leaves the drag, press and release positions and secondTap unchanged.
     */
    public static void resetAll()
    {
        lastY = -1;
        lastX = -1;
        resetPointer();
        selectedIndex = -1;
        zoneLeft = 0;
        zoneTop = 0;
        zoneW = 0;
        zoneH = 0;
        zoneStep = 0;
    }
    
    /**
     * Maps a pointer to a cell index along the chosen axis: 45 pixels into a zone with step 20
     * gives index 2. Touching the same index twice sets secondTap.
     */
    public static boolean trackZone(int pointX, int pointY, int left, int top, int width, int height, int step, boolean horizontal)
    {
        boolean calculate = false;
        int index = -1;
        // A pointer at -1 on either axis never matches, so the index stays -1 and the selection is
        // untouched; the return value only tells whether the point was inside.
        if (pointX != -1 && pointX >= left && pointX <= left + width && pointY != -1 && pointY >= top && pointY <= top + height)
        {
            calculate = true;
            if (horizontal)
                index = pointX - left;
            else
                index = pointY - top;
            // A step of 0 throws ArithmeticException.
            index /= step;
        }
        
        // secondTap is set while selectedIndex is kept, so repeated touches keep it true until
        // consumeSecondTap runs.
        if (index != -1 && selectedIndex == index)
            secondTap = true;
        else if (index != -1)
            selectedIndex = index;
        return calculate;
    }

    public static boolean isLeftButton()
    {
        // With bit 0 of drawFlags the box grows by triangleSpeed to the left and downward; with
        // bit 2 it keeps a fixed size and moves down by lastDrawY.
        if ((GameData.drawFlags & 1) == 1)
            return inRect(91 - GameData.triangleSpeed, pointerX, 328, pointerY, 20 + GameData.triangleSpeed, 30 + GameData.triangleSpeed);
        if ((GameData.drawFlags & 4) >> 2 == 1)
            return inRect(91, pointerX, 328 + GameData.lastDrawY, pointerY, 20, 30);
        return false;
    }

    public static boolean isRightButton()
    {
        // Under bit 0 this box grows only downward.
        if ((GameData.drawFlags & 1) == 1)
            return inRect(126, pointerX, 328, pointerY, 20, 30 + GameData.triangleSpeed);
        if ((GameData.drawFlags & 4) >> 2 == 1)
            return inRect(126, pointerX, 328 + GameData.lastDrawY, pointerY, 20, 30);
        return false;
    }

    public static boolean isUpButton()
    {
        // Bit 1 enables the up and down buttons; the up box grows to the left.
        if ((GameData.drawFlags & 2) >> 1 == 1)
            return inRect(220 - GameData.triangleSpeed, pointerX, 328, pointerY, 20 + GameData.triangleSpeed, 30);
        return false;
    }

    public static boolean isDownButton()
    {
        // The down box grows to the right.
        if ((GameData.drawFlags & 2) >> 1 == 1)
            return inRect(255, pointerX, 328, pointerY, 20 + GameData.triangleSpeed, 30);
        return false;
    }

    public static boolean consumeHitA()
    {
        boolean result = false;
        // A hit sets the shared top, width and height to -1, which also disables consumeHitB until
        // setHitArea runs again.
        if (inRect(hitAX, pointerX, hitTop, pointerY, hitW, hitH))
        {
            hitH = -1;
            hitW = -1;
            hitTop = -1;
            hitAX = -1;
            result = true;
        }
        return result;
    }

    public static boolean consumeHitB()
    {
        boolean result = false;
        // Likewise, a hit here disables consumeHitA.
        if (inRect(hitBX, pointerX, hitTop, pointerY, hitW, hitH))
        {
            hitH = -1;
            hitW = -1;
            hitTop = -1;
            hitBX = -1;
            result = true;
        }
        return result;
    }

    public static byte pollZone(boolean vertical)
    {
        // vertical true counts rows along y, because trackZone takes the opposite flag.
        if (trackZone(pointerX, pointerY, zoneLeft, zoneTop, zoneW, zoneH, zoneStep, !vertical))
            return (byte)selectedIndex;
        return -1;
    }

    /**
     * Keeps the current item inside a window of last rows: on the window's bottom row it scrolls
     * down if items remain, and on its top row it scrolls up. For current 4, offset 0, last 5 and
     * count 8, row 4 is the bottom row and 5 < 8, so the offset becomes 1.
     */
    public static byte stepIndex(int current, int last, int count, int offset)
    {
        int row = current - offset;
        if (row == last - 1)
        {
            if (row + 1 < count - offset)
                offset++;
        }
        else if (row == 0 && offset > 0)
            offset--;

        return (byte)offset;
    }
}
