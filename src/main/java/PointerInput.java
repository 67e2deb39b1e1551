/**
 * Static pointer state; a coordinate of -1 means no pending event and consume methods reset it
 * after a hit.
 */
public final class PointerInput
{
    public static int hitW;
    public static int hitH;
    public static int hitX;
    public static int hitY;    
    public static int hitLeft;
    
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
    public static int selectedIndex = 0;
    
    static boolean repeatFlag = false;
    
    public static int lastEvent = 0;

    public static boolean consumeRepeatFlag()
    {
        boolean result = false;
        if (repeatFlag)
        {
            result = true;
            repeatFlag = false;
            selectedIndex = -1;
        }
        return result;
    }

    /**
     * Parameters are interleaved (target x, point x, target y, point y); edges count as inside.
     */
    public static boolean inRect(int targetX, int pointX, int targetY, int pointY, int width, int height)
    {
        boolean result = false;
        if (pointX <= targetX + width && pointX >= targetX && pointY <= targetY + height && pointY >= targetY)
            result = true;
        return result;
    }
    
    public static boolean inBox(int pointX, int pointY, int[] box)
    {
        boolean result = false;
        if (pointX >= box[0] && pointX <= box[2] && pointY >= box[1] && pointY <= box[3])
            result = true;
        return result;
    }

    /**
     * The second and third arguments are y then x, kept apart as hitY and hitLeft; hitLeft is the
     * top edge used by consumeHitA and consumeHitB.
     */
    public static void setHitArea(int areaX, int y, int x, int width, int height)
    {
        hitX = areaX;
        hitLeft = x;
        hitW = width;
        hitH = height;        
        hitY = y;
    }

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

    public static boolean consumeBackTap()
    {
        boolean result = false;
        // Soft-key zones 46x24 at y 336: left corner for Back, x 314 for Forward.
        if (inRect(0, releaseX, 336, releaseY, 46, 24))
        {
            releaseY = -1;
            releaseX = -1;
            selectedIndex = -1;
            repeatFlag = false;
            result = true;
            System.out.println("--------");
        }
        return result;
    }

    public static boolean consumeForwardTap()
    {
        boolean result = false;
        if (inRect(314, releaseX, 336, releaseY, 46, 24))
        {
            releaseY = -1;
            releaseX = -1;
            selectedIndex = -1;
            repeatFlag = false;
            result = true;
        }
        return result;
    }
    
    public static boolean consumeFastView()
    {
        boolean result = false;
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
     * gives index 2. Touching the same index twice sets repeatFlag.
     */
    public static boolean trackSlider(int pointX, int pointY, int left, int top, int width, int height, int step, boolean horizontal)
    {
        boolean calculate = false;
        int index = -1;
        if (pointX != -1 && pointX >= left && pointX <= left + width && pointY != -1 && pointY >= top && pointY <= top + height)
        {
            calculate = true;
            if (horizontal)
                index = pointX - left;
            else
                index = pointY - top;
            // A step of zero throws ArithmeticException.
            index /= step;
        }
        
        if (index != -1 && selectedIndex == index)
            repeatFlag = true;
        else if (index != -1)
            selectedIndex = index;
        return calculate;
    }

    public static boolean isLeftButton()
    {
        if ((GameData.drawFlags & 1) == 1)
            return inRect(91 - GameData.triangleSpeed, pointerX, 328, pointerY, 20 + GameData.triangleSpeed, 30 + GameData.triangleSpeed);
        if ((GameData.drawFlags & 4) >> 2 == 1)
            return inRect(91, pointerX, 328 + GameData.lastDrawY, pointerY, 20, 30);
        return false;
    }

    public static boolean isRightButton()
    {
        if ((GameData.drawFlags & 1) == 1)
            return inRect(126, pointerX, 328, pointerY, 20, 30 + GameData.triangleSpeed);
        if ((GameData.drawFlags & 4) >> 2 == 1)
            return inRect(126, pointerX, 328 + GameData.lastDrawY, pointerY, 20, 30);
        return false;
    }

    public static boolean isUpButton()
    {
        if ((GameData.drawFlags & 2) >> 1 == 1)
            return inRect(220 - GameData.triangleSpeed, pointerX, 328, pointerY, 20 + GameData.triangleSpeed, 30);
        return false;
    }

    public static boolean isDownButton()
    {
        if ((GameData.drawFlags & 2) >> 1 == 1)
            return inRect(255, pointerX, 328, pointerY, 20 + GameData.triangleSpeed, 30);
        return false;
    }

    public static boolean consumeHitA()
    {
        boolean result = false;
        if (inRect(hitX, pointerX, hitLeft, pointerY, hitW, hitH))
        {
            hitH = -1;
            hitW = -1;
            hitLeft = -1;
            hitX = -1;
            result = true;
        }
        return result;
    }

    public static boolean consumeHitB()
    {
        boolean result = false;
        if (inRect(hitY, pointerX, hitLeft, pointerY, hitW, hitH))
        {
            hitH = -1;
            hitW = -1;
            hitLeft = -1;
            hitY = -1;
            result = true;
        }
        return result;
    }

    public static byte pollSlider(boolean horizontal)
    {
        // The axis is inverted here: horizontal true measures along y.
        if (trackSlider(pointerX, pointerY, zoneLeft, zoneTop, zoneW, zoneH, zoneStep, !horizontal))
            return (byte)selectedIndex;
        return -1;
    }

    /**
     * Moves a scroll offset by one when the cursor reaches the last visible row, or back one at
     * row 0, within count.
     */
    public static byte stepIndex(int current, int last, int count, int delta)
    {
        int i = current - delta;
        if (i == last - 1)
        {
            if (i + 1 < count - delta)
                delta++;
        }
        else if (i == 0 && delta > 0)
            delta--;

        return (byte)delta;
    }
}
