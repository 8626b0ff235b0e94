/*
 * Maps numbered color slots to ARGB colors for a Region, with a built-in fallback table, and
 * derives disabled, pressed and focused variants from a base color. getColor is the core lookup:
 * it reads region.colors, then COLORS_DEFAULT, then a caller default. Slot indexes read from XML
 * attributes by getColorIndexes can be resolved into four colors by resolveClickableColors or
 * resolveOnOffColors and wrapped in a ColorStateList. Color tables are also converted to and from
 * bytes through XUtils, and test() logs whether a short table survives that round trip.
 */
package se.obvonia.android.helpers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import java.util.Random;

import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.XUtils;

public class RegionColorExtractor {

    /**
     * Log tag used when getColor cannot find a slot in the region's own table.
     */
    private final static String TAG = "RegionColorExtractor";

    /**
     * These are slot indexes, not colors: DEFAULT_BUTTON_INDEX 22 is the COLOR_HEADER2 slot and
     * DEFAULT_TEXT_HINT 78 is the COLOR_TEXT_HINT slot. They have the same kind of value as
     * getColorIndexes' defaultColor argument, which is stored as an index in slot 0 of its result.
     */
    public static final int DEFAULT_BUTTON_INDEX = 22;
    public static final int DEFAULT_BUTTON_TEXT_INDEX = 23;
    public static final int DEFAULT_ACCENT_INDEX = 66;
    public static final int DEFAULT_MAIN_COLOR_TEXT_INDEX =23;
    public static final int DEFAULT_MAIN_COLOR_INDEX =22;
    public static final int DEFAULT_BORDERLESS_INDEX = 37;
    public static final int DEFAULT_TEXT_HINT = 78;
    public static final int DEFAULT_TEXT_INDEX = 3;

    /**
     * Slot indexes into a region's color table and into COLORS_DEFAULT. Most groups take four
     * consecutive slots: a base, two numbered variants and a text color. Slots 38 and 39 have no
     * constant.
     */
    public static final int COLOR_BACKGROUND = 0; //Background app
    public static final int COLOR_BACKGROUND1 = 1; //Background app
    public static final int COLOR_BACKGROUND2 = 2; //Background app

    public static final int COLOR_TEXT = 3; //Text color sub headers
    public static final int COLOR_TEXT_ERROR = 4;
    public static final int COLOR_TEXT_LOADING = 5;

    public static final int COLOR_ROW1 = 6;
    public static final int COLOR_ROW2 = 7;
    public static final int COLOR_SELECTED = 8;
    public static final int COLOR_SELECTED1 = 9;
    public static final int COLOR_SELECTED2 = 10;
    public static final int COLOR_SELECTED_TEXT = 11;

    public static final int COLOR_COMMANDS = 12;
    public static final int COLOR_COMMANDS1 = 13;
    public static final int COLOR_COMMANDS2 = 14;
    public static final int COLOR_COMMANDS_TEXT = 15;
    public static final int COLOR_COMMANDS_SELECTED = 16;
    public static final int COLOR_COMMANDS_SELECTED1 = 17;
    public static final int COLOR_COMMANDS_SELECTED2 = 18;
    public static final int COLOR_COMMANDS_SELECTED_TEXT = 19;

    public static final int COLOR_HEADER = 20;
    public static final int COLOR_HEADER1 = 21;
    public static final int COLOR_HEADER2 = 22;
    public static final int COLOR_HEADER_TEXT = 23;

    public static final int COLOR_TABLE_HEADER = 24;
    public static final int COLOR_TABLE_HEADER1 = 25;
    public static final int COLOR_TABLE_HEADER2 = 26;
    public static final int COLOR_TABLE_HEADER_TEXT = 27;

    public static final int COLOR_DARKER_SELECTED = 28;
    public static final int COLOR_DARKER_SELECTED1 = 29;
    public static final int COLOR_DARKER_SELECTED2 = 30;
    public static final int COLOR_DARKER_SELECTED_TEXT = 31;

    public static final int COLOR_ROW = 32;
    public static final int COLOR_ROW_TEXT = 33;
    public static final int COLOR_TEXT_LINK = 34;

    public static final int COLOR_LIGHT_BACKGROUND = 35;
    public static final int COLOR_LIGHT_LINE = 36;

    public static final int COLOR_TEXT_LIKE_HEADER = 37;

    public static final int COLOR_MENU = 40;
    public static final int COLOR_MENU1 = 41;
    public static final int COLOR_MENU2 = 42;
    public static final int COLOR_MENUTEXT = 43;

    public static final int COLOR_MENUHEADER = 44;
    public static final int COLOR_MENUHEADER1 = 45;
    public static final int COLOR_MENUHEADER2 = 46;
    public static final int COLOR_MENUHEADERTEXT = 47;


    public static final int COLOR_TAB = 48;
    public static final int COLOR_TAB1 = 49;
    public static final int COLOR_TAB2 = 50;
    public static final int COLOR_TABTEXT = 51;

    public static final int COLOR_TAB_SELECTED = 52;
    public static final int COLOR_TAB_SELECTED1 = 53;
    public static final int COLOR_TAB_SELECTED2 = 54;
    public static final int COLOR_TAB_SELECTED_TEXT = 55;

    public static final int COLOR_TICKET_BUTTON = 56;
    public static final int COLOR_TICKET_BUTTON1 = 57;
    public static final int COLOR_TICKET_BUTTON2 = 58;
    public static final int COLOR_TICKET_BUTTON_TEXT = 59;

    public static final int COLOR_TICKET_BUTTON_BADGE = 60;
    public static final int COLOR_TICKET_BUTTON_BADGE1 = 61;
    public static final int COLOR_TICKET_BUTTON_BADGE2 = 62;
    public static final int COLOR_TICKET_BUTTON_BADGE_TEXT = 63;

    public static final int COLOR_TICKET_BUY_BUTTON = 64;
    public static final int COLOR_TICKET_BUY_BUTTON1 = 65;
    public static final int COLOR_TICKET_BUY_BUTTON2 = 66;
    public static final int COLOR_TICKET_BUY_BUTTON_TEXT = 67;


    public static final int COLOR_RTM_ORDER_BUTTON = 68;
    public static final int COLOR_RTM_ORDER_BUTTON1 = 69;
    public static final int COLOR_RTM_ORDER_BUTTON2 = 70;
    public static final int COLOR_RTM_ORDER_BUTTON_TEXT = 71;

    public static final int COLOR_RTM_ORDERED_BUTTON = 72;
    public static final int COLOR_RTM_ORDERED_BUTTON1 = 73;
    public static final int COLOR_RTM_ORDERED_BUTTON2 = 74;
    public static final int COLOR_RTM_ORDERED_BUTTON_TEXT = 75;

    public static final int COLOR_ACCENT = 76;
    public static final int COLOR_MENU_PRESSED_COLOR = 77;
    public static final int COLOR_TEXT_HINT = 78;


    /**
     * Fallback table with one ARGB value per slot: 79 entries covering slots 0-78. getColor reads
     * it when the region cannot supply a slot, and getColorBytes serializes it when given null. A
     * new slot past 78 needs an entry here, or getColor falls through to its caller's default.
     */
    public static final int [] COLORS_DEFAULT = { -1, -1, -1, -16777216, // BACKGROUND, BACKGROUND1, BACKGROUND2, TEXT
                                                 -65536, -8355712, -723724, -2039584, // TEXT_ERROR, TEXT_LOADING, ROW1, ROW2
                                                 -11042087, -2495233, -6702081, -16777216, // SELECTED, SELECTED1, SELECTED2, SELECTED_TEXT
                                                 -8355712, -16777216, -9408400, -1, // COMMANDS, COMMANDS1, COMMANDS2, COMMANDS_TEXT
                                                 -11042087, -2495233, -6702081, -16777216, // COMMANDS_SELECTED, COMMANDS_SELECTED1, COMMANDS_SELECTED2, COMMANDS_SELECTED_TEXT
                                                 -16777216, -2368549, -3750202, -16777216, // HEADER, HEADER1, HEADER2, HEADER_TEXT
                                                 -1, -3750202, -4737097, -16777216, // TABLE_HEADER, TABLE_HEADER1, TABLE_HEADER2, TABLE_HEADER_TEXT
                                                 -11042087, -6702081, -11042087, -16777216, // DARKER_SELECTED, DARKER_SELECTED1, DARKER_SELECTED2, DARKER_SELECTED_TEXT
                                                 -5592406, -16777216, -16776961, -1118482, // ROW, ROW_TEXT, TEXT_LINK, LIGHT_BACKGROUND
                                                 -3355444, -12566464, -1, -1, // LIGHT_LINE, TEXT_LIKE_HEADER, (38), (39)
                                                 -16777216, -1, -1, -16777216, // MENU, MENU1, MENU2, MENUTEXT
                                                 -16777216, -1, -1, -1, // MENUHEADER, MENUHEADER1, MENUHEADER2, MENUHEADERTEXT
                                                 -1, -1, -1, -16777216, // TAB, TAB1, TAB2, TABTEXT
                                                 -1, -16777216, -16777216, -1, // TAB_SELECTED, TAB_SELECTED1, TAB_SELECTED2, TAB_SELECTED_TEXT
                                                 -1, -16777216, -16777216, -1, // TICKET_BUTTON, TICKET_BUTTON1, TICKET_BUTTON2, TICKET_BUTTON_TEXT
                                                 -1, -65536, -65536, -1, // TICKET_BUTTON_BADGE, TICKET_BUTTON_BADGE1, TICKET_BUTTON_BADGE2, TICKET_BUTTON_BADGE_TEXT
                                                 -1, -16736405, -16736405, -1, // TICKET_BUY_BUTTON, TICKET_BUY_BUTTON1, TICKET_BUY_BUTTON2, TICKET_BUY_BUTTON_TEXT
                                                 -1, -16736405, -16736405, -1, // RTM_ORDER_BUTTON, RTM_ORDER_BUTTON1, RTM_ORDER_BUTTON2, RTM_ORDER_BUTTON_TEXT
                                                 -1, -16736405, -16736405, -1, // RTM_ORDERED_BUTTON, RTM_ORDERED_BUTTON1, RTM_ORDERED_BUTTON2, RTM_ORDERED_BUTTON_TEXT
                                                 -5464133, -5592406, -6052957}; // ACCENT, MENU_PRESSED_COLOR, TEXT_HINT


    public interface IOnNewColors {
        void onNewColors();
    }

    /**
     * Uses ViewHelper.bleach with its own default amount, while resolveClickableColors passes an
     * explicit 0.2f.
     */
    public static int getFocusedColor(int color)
    {
        return ViewHelper.bleach(color);
    }

    /**
     * Same ViewHelper.darken call that resolveClickableColors uses as the fallback for its slot 2.
     */
    public static int getPressedColor(int color)
    {
        return ViewHelper.darken(color);
    }

    /**
     * Keeps RGB and sets alpha to 66 of 255. For example, 0xFF112233 becomes 0x42112233.
     */
    public static int getDisabledColor(int color)
    {
        return Color.argb(66, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Reads one integer attribute per entry of colorsIndex. Each entry is a position within the
     * colorsId styleable array, and the result holds color slot indexes, ready for
     * resolveClickableColors or resolveOnOffColors.
     */
    public static int[] getColorIndexes(Context context, AttributeSet attributeSet, int[] colorsId, int [] colorsIndex, int defaultColor)
    {
        if(attributeSet != null) {
            TypedArray styledAttributes = context.obtainStyledAttributes(attributeSet, colorsId);

            // A mismatch is only logged. The loop still runs over colorsIndex, so its length
            // decides the result length.
            if(colorsIndex.length != colorsId.length)
                LogUtils.e("Number of attrIdxs don't match number of declare-styleable. Update attrIdxs!");

            int indexes[] = new int[colorsIndex.length];

            // -1 marks an attribute that is not set in XML.
            for (int i = 0; i < indexes.length; i++)
                indexes[i] = styledAttributes.getInt(colorsIndex[i], -1);

            // Only slot 0 gets a fallback. Other unset entries stay -1, and getColor turns a
            // negative index into its caller's default, which in resolveClickableColors is the
            // derived variant.
            if(indexes[0] == -1)
                indexes[0] = defaultColor;

            // Values were copied into indexes first, so the TypedArray can be released before
            // returning.
            styledAttributes.recycle();
            return indexes;
        }

        // With no AttributeSet nothing is read, so callers must handle null.
        return null;
    }

    /**
     * A new Random is created on each call. nextInt(255) gives each channel a value from 0 to 254,
     * and alpha is always opaque.
     */
    public static int getRandomColor() {
        Random r = new Random();
        return Color.argb(255, r.nextInt(255), r.nextInt(255), r.nextInt(255));
    }

    /**
     * Returns len random opaque colors. A len of 0 gives an empty array, and a negative len throws
     * NegativeArraySizeException.
     */
    public static int[] ScrambleColors(int len) {
        Random r = new Random();
        int rand[] = new int[len];
        for (int i = 0; i < rand.length; i++) {
            rand[i] = Color.argb(255, r.nextInt(255), r.nextInt(255), r.nextInt(255));
        }
        return rand;
    }

    /**
     * Needs at least four indexes. For example, {22, -1, -1, -1} gives {slot 22 color, its
     * alpha-66 copy, its darkened copy, its copy bleached by 0.2}, because a negative index makes
     * getColor return the supplied default. An explicit index in slots 1-3 overrides the derived
     * variant.
     */
    public static int[] resolveClickableColors(Region region, int[] indexes)
    {
        int value = getColor(region, indexes[0]);
        return new int[]{value, getColor(region, indexes[1], getDisabledColor(value)), getColor(region, indexes[2], ViewHelper.darken(value)), getColor(region, indexes[3], ViewHelper.bleach(value, 0.2f))};
    }

    /**
     * Returns {color at indexes[0], its alpha-66 copy, color at indexes[1], its alpha-66 copy}.
     * Nothing here is derived from an unset index, so a -1 becomes Color.CYAN before being faded.
     */
    public static int[] resolveOnOffColors(Region region, int[] indexes)
    {
        int value = getColor(region, indexes[0]);
        int color1 = getDisabledColor(value);
        int value2 = getColor(region, indexes[1]);
        int color2 = getDisabledColor(value2);
        return new int[]{value, color1, value2, color2};
    }

    /**
     * Despite its name, the array holds colors laid out as resolveClickableColors returns them.
     * Slots 1, 2 and 3 are passed first and the base color in slot 0 is passed last.
     */
    public static ColorStateList createColorStateList(int[] indexes)
    {
        return BrandHelper.createStateList(indexes[1], indexes[2], indexes[3], indexes[0]);
    }

    /**
     * Passes the four resolveOnOffColors entries in their stored order.
     */
    public static ColorStateList createOnOffColorStateList(int[] indexes)
    {
        return BrandHelper.createOnOffStateList(indexes[0], indexes[1], indexes[2], indexes[3]);
    }

    /**
     * Cyan is returned only when the index is negative or beyond both tables.
     */
    public static int getColor(Region region, int index) {
        return getColor(region, index, Color.CYAN);
    }

    /**
     * Lookup order: a negative index returns defaultColor straight away, then
     * region.colors[index], then COLORS_DEFAULT[index], then defaultColor. Example: index 40 with
     * a 30-entry region table gives COLORS_DEFAULT[40], and index 100 gives defaultColor.
     */
    public static int getColor(Region region, int index, int defaultColor) {
        if(index < 0)
            return defaultColor;
        try {
            try {
                return region.colors[index];
            } catch(Exception e) {
                LogUtils.d(TAG, "ColorIndex: " + Integer.toString(index) + " not in regionColors");
                return COLORS_DEFAULT[index];
            }
        } catch(ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
            return defaultColor;
        }
    }

    /**
     * Logs each entry in hex with its slot number. A null array logs nothing.
     */
    public static void PrintColors(int[] colors) {
        if(colors != null) {
            for(int i = 0; i < colors.length; i++) {
                LogUtils.d("Color", "Index[" + Integer.toString(i) + "] = " + Integer.toHexString(colors[i]));
            }
        }
    }

    public static void PrintBytes(byte[] colors) {
        // Holding the class lock keeps the lines of two concurrent PrintBytes calls from
        // interleaving. PrintColors does not take this lock.
        synchronized(RegionColorExtractor.class)
        {
            if(colors != null) {
                for (int i = 0; i < colors.length; i++) {
                    LogUtils.d("Bytes", "[" + Integer.toString(i) + "] = " + Byte.toString(colors[i]));
                }
            }
        }
    }

    /**
     * When colorBytes is null, defaultColors is returned as the same array, not a copy. Otherwise
     * decoding is left to XUtils.readColors with the same defaults.
     */
    public static int[] getColors(byte[] colorBytes, final int[] defaultColors)
    {
        if(colorBytes == null) {
            return defaultColors;
        }
        return XUtils.readColors(new ByteArrayInput(colorBytes), defaultColors);
    }

    /**
     * A null input serializes the whole COLORS_DEFAULT table. getColors reverses the encoding.
     */
    public static byte[] getColorBytes(final int[] colors)
    {
        int [] tempColors;
        if(colors == null) {
            tempColors = COLORS_DEFAULT;
        } else {
            tempColors = colors;
        }
        ByteArrayOutput output = new ByteArrayOutput();
        XUtils.writeColors(output, tempColors);
        return output.toByteArray();
    }

    /**
     * This getter and those below each pass a fixed slot to getColor. All of these slots lie
     * within 0-78, so a missing region color falls back to COLORS_DEFAULT and never reaches
     * Color.CYAN.
     */
    public static int getColorText(Region region)
    {
        return getColor(region, COLOR_TEXT);
    }

    public static int getColorTextLikeHeader(Region region)
    {
        return getColor(region, COLOR_TEXT_LIKE_HEADER);
    }

    public static int getColorTextLink(Region region)
    {
        return getColor(region, COLOR_TEXT_LINK);
    }

    public static int getColorHeaderText(Region region)
    {
        return getColor(region, COLOR_HEADER_TEXT);
    }

    public static int getColorHeader(Region region)
    {
        return getColor(region, COLOR_HEADER);
    }

    public static int getColorHeader1(Region region)
    {
        return getColor(region, COLOR_HEADER1);
    }

    public static int getColorHeader2(Region region)
    {
        return getColor(region, COLOR_HEADER2);
    }

    public static int getColorAccent(Region region)
    {
        return getColor(region, COLOR_ACCENT);
    }

    public static int getColorMenuBackground1(Region region)
    {
        return getColor(region, COLOR_MENU1);
    }

    public static int getColorMenuBackground2(Region region)
    {
        return getColor(region, COLOR_MENU2);
    }

    public static int getColorMenuText(Region region)
    {
        return getColor(region, COLOR_MENUTEXT);
    }

    public static int getColorMenuBackgroundHeader1(Region region)
    {
        return getColor(region, COLOR_MENUHEADER1);
    }

    public static int getColorMenuBackgroundHeader2(Region region)
    {
        return getColor(region, COLOR_MENUHEADER2);
    }

    public static int getColorMenuPressed(Region region)
    {
        return getColor(region, COLOR_MENU_PRESSED_COLOR);
    }

    public static int getColorTicketButton1(Region region)
    {
        return getColor(region, COLOR_TICKET_BUTTON1);
    }

    public static int getColorTicketButton2(Region region)
    {
        return getColor(region, COLOR_TICKET_BUTTON2);
    }

    public static int getColorTicketButtonText(Region region)
    {
        return getColor(region, COLOR_TICKET_BUTTON_TEXT);
    }

    public static int getColorTicketButtonBadge1(Region region)
    {
        return getColor(region, COLOR_TICKET_BUTTON_BADGE1);
    }

    public static int getColorTicketButtonBadge2(Region region)
    {
        return getColor(region, COLOR_TICKET_BUTTON_BADGE2);
    }

    public static int getColorTicketButtonBadgeText(Region region)
    {
        return getColor(region, COLOR_TICKET_BUTTON_BADGE_TEXT);
    }

    public static int getColorTicketBuyButton1(Region region)
    {
        return getColor(region, COLOR_TICKET_BUY_BUTTON1);
    }

    public static int getColorTicketBuyButton2(Region region)
    {
        return getColor(region, COLOR_TICKET_BUY_BUTTON2);
    }

    public static int getColorTicketBuyButtonText(Region region)
    {
        return getColor(region, COLOR_TICKET_BUY_BUTTON_TEXT);
    }

    public static int getColorTab2(Region region)
    {
        return getColor(region, COLOR_TAB2);
    }


    /**
     * Round-trips seven colors through getColorBytes and getColors, then logs both arrays and the
     * first mismatch, or "Correct colors".
     */
    public static void test() {
        int[] theirColor = {
                Color.BLUE,
                Color.CYAN,
                Color.BLACK,
                Color.WHITE,
                Color.YELLOW,
                Color.RED,
                Color.DKGRAY
        };


        // The same array is passed as the defaults for decoding.
        int [] mycolor = getColors(RegionColorExtractor.getColorBytes(theirColor), theirColor);

        //Compare
        for(int i = 0; i < 7; ++i)
            LogUtils.d("ColorTest", "ColorArray[" + i + "] = " + Integer.toHexString(theirColor[i]));

        for(int i = 0; i< mycolor.length; ++i)
            LogUtils.d("ColorTest", "ColorArrayNew[" + i + "] = " + Integer.toHexString(mycolor[i]));


        // A length other than 7 stops the check before individual colors are compared.
        if(7 != mycolor.length) {
            LogUtils.d("ColorTest", "Error len");
            return;
        }

        for(int i = 0; i < 7; ++i)
            if(theirColor[i] != mycolor[i]) {
                LogUtils.d("ColorTest", "Error color " + i);
                return;
            }

        LogUtils.d("ColorTest", "Correct colors");
    }

}
