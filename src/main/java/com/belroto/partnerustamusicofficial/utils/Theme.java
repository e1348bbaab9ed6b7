package com.belroto.partnerustamusicofficial.utils;

/**
 * The channel's colours: set from the channel details and stored under "Theme.<FIELD>".
 */
public class Theme {
    public static int DARK_VIBRANT_BACKGROUND = 0xFF212121;
    public static int VIBRANT_BACKGROUND = 0xFFD32F2F;
    public static int DARK_VIBRANT_TEXT = 0xFFFFFFFF;
    public static int VIBRANT_TEXT = 0xFFFFFFFF;
}
