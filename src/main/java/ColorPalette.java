/*
 * Shared static tables of drawing data: a palette of color ints that mixes literal values with
 * GameData color constants, an image array, and the two footer button labels. Nothing here is
 * computed; callers index these arrays directly.
 */
import javax.microedition.lcdui.Image;

public final class ColorPalette
{
    public static final int[] palette = {
        16776960,
        16711680,
        GameData.colorWhite,
        16715520,
        7753216,
        16375552,
        3147014,
        GameData.colorGreen,
        GameData.colorPinkGrey,
        GameData.colorRed,
        GameData.colorGrey,
        1184274,
        16762624,
        3947580,
        9009929,
        28893,
        10696174,
        16762624,
        GameData.colorLightOrange,
        GameData.colorOrange,
        0,
        GameData.colorWhite,
        2031360,
        28893,
        10696174,
        -1,
        GameData.colorGrey,
        16731169,
        2883383
    };
    
    /**
     * Every entry starts as null.
     */
    public static final Image[] images = new Image[30];

    public static final String[] buttonLabels = { "ОК", "Назад" };
}
