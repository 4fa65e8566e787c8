/*
 * Produces square cover images: squareCover trims near-black borders using the darkRow and darkCol
 * tests, which rate pixels with lum, then center-crops and downscales when needed; youtubeSizes
 * builds candidate thumbnail addresses.
 */
package com.miritec.hub.mobile;

import android.graphics.Bitmap;
import android.graphics.Color;

final class CoverUtil {

    private CoverUtil() {}

    static Bitmap squareCover(Bitmap src, int size) {
        if (src == null) return null;
        try {
            int W = src.getWidth(), H = src.getHeight();
            // Images under 8 pixels on a side come back unchanged, as does any image when a later
            // step throws.
            if (W < 8 || H < 8) return src;

            int top = 0, bottom = H - 1, left = 0, right = W - 1;

            int l = 0, r = W - 1;
            // Each side trims at most a third of the image and stops at its first non-dark line.
            // For 480x360 with 45-pixel black bars above and below, top becomes 45 and bottom 314.
            for (int y = 0; y < H / 3; y++) { if (darkRow(src, y, l, r)) top = y + 1; else break; }
            for (int y = H - 1; y > H * 2 / 3; y--) { if (darkRow(src, y, l, r)) bottom = y - 1; else break; }
            // Columns are sampled only within the rows left after trimming top and bottom
            for (int x = 0; x < W / 3; x++) { if (darkCol(src, x, top, bottom)) left = x + 1; else break; }
            for (int x = W - 1; x > W * 2 / 3; x--) { if (darkCol(src, x, top, bottom)) right = x - 1; else break; }

            int cw = right - left + 1;
            int ch = bottom - top + 1;
            // In that example cw 480 and ch 270 give s 270, x 105 and y 45, a centered 270-pixel
            // square, scaled only when s exceeds size.
            int s = Math.min(cw, ch);
            int x = left + (cw - s) / 2;
            int y = top + (ch - s) / 2;
            Bitmap sq = Bitmap.createBitmap(src, x, y, s, s);
            if (s > size) sq = Bitmap.createScaledBitmap(sq, size, size, true);
            return sq;
        } catch (Throwable ignored) {
            return src;
        }
    }

    /**
     * Dark means all 32 samples have luminance at most 30 and differ by at most 14; the first
     * brighter sample returns false.
     */
    private static boolean darkRow(Bitmap b, int y, int left, int right) {
        int samples = 32, min = 255, max = 0;
        for (int s = 0; s < samples; s++) {
            // 32 samples run from left to right inclusive; s = 31 lands exactly on right.
            int x = left + (right - left) * s / (samples - 1);
            int lum = lum(b.getPixel(x, y));
            min = Math.min(min, lum);
            max = Math.max(max, lum);
            if (max > 30) return false;
        }
        return max - min <= 14;
    }

    private static boolean darkCol(Bitmap b, int x, int top, int bottom) {
        int samples = 32, min = 255, max = 0;
        for (int s = 0; s < samples; s++) {
            int y = top + (bottom - top) * s / (samples - 1);
            int lum = lum(b.getPixel(x, y));
            min = Math.min(min, lum);
            max = Math.max(max, lum);
            if (max > 30) return false;
        }
        return max - min <= 14;
    }

    private static int lum(int c) {
        // Integer weighted channel sum from 0 to 255; white gives 255.
        return (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
    }

    /**
     * Three addresses for the id, maxresdefault first; the id is inserted as given.
     */
    static String[] youtubeSizes(String id) {
        return new String[] {
            "https://i.ytimg.com/vi/" + id + "/maxresdefault.jpg",
            "https://i.ytimg.com/vi/" + id + "/hqdefault.jpg",
            "https://i.ytimg.com/vi/" + id + "/mqdefault.jpg"
        };
    }
}
