package com.belroto.partnerustamusicofficial.utils;

import android.graphics.Bitmap;

/**
 * A box blur: each pixel becomes the mean of the pixels within radius of it, across, then down.
 */
public class FastBlur {

    public static Bitmap blurImage(Bitmap source, int radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        pixels = blur(pixels, height, width, width, 1, radius);
        pixels = blur(pixels, width, height, 1, width, radius);
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    /**
     * Blurs each of the lines (rows or columns) of length pixels; a line starts at line *
     * lineStride and its pixels lie step apart. Pixels past an edge repeat the edge pixel.
     */
    private static int[] blur(int[] in, int lines, int length, int lineStride, int step, int radius) {
        int[] out = new int[in.length];
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStride;
            int[] sums = new int[4];
            for (int i = -radius; i <= radius; i++) {
                add(sums, in[start + clamp(i, length) * step], 1);
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = (sums[0] / window) << 24 | (sums[1] / window) << 16 | (sums[2] / window) << 8 | sums[3] / window;
                add(sums, in[start + clamp(i + radius + 1, length) * step], 1);
                add(sums, in[start + clamp(i - radius, length) * step], -1);
            }
        }
        return out;
    }

    private static void add(int[] sums, int pixel, int sign) {
        sums[0] += sign * (pixel >>> 24);
        sums[1] += sign * ((pixel >> 16) & 0xFF);
        sums[2] += sign * ((pixel >> 8) & 0xFF);
        sums[3] += sign * (pixel & 0xFF);
    }

    private static int clamp(int i, int length) {
        return Math.min(Math.max(i, 0), length - 1);
    }
}
