/*
 * Checks CoverUtil.squareCover on plain bitmaps: dark edge bars are trimmed but never more than a
 * third of a side, the result is the centred square, images above the size limit are scaled down
 * to it, smaller ones keep their size, and a very small image comes back as the same object.
 * Native graphics mode gives real pixels and sizes.
 */
package com.miritec.hub.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoverUtilTest {

    /**
     * A single colour, so trimming depends only on whether that colour counts as dark.
     */
    private static Bitmap image(int width, int height, int color) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    @Test
    public void trimsDarkBarsAtMostAThirdAndCropsCentredSquare() {
        // All dark: each edge stops at a third, leaving the middle 101 × 101 of 300 × 300.
        assertEquals(101, CoverUtil.squareCover(image(300, 300, Color.BLACK), 720).getWidth());

        // 300 × 100 with no bars: the centred square is the middle third, here the green one.
        Bitmap wide = image(300, 100, Color.WHITE);
        // Only the middle third is green, so green corners prove the crop was centred.
        for (int x = 100; x < 200; x++) for (int y = 0; y < 100; y++) wide.setPixel(x, y, Color.GREEN);
        Bitmap square = CoverUtil.squareCover(wide, 720);
        assertEquals(100, square.getWidth());
        assertEquals(100, square.getHeight());
        assertEquals(Color.GREEN, square.getPixel(0, 0));
        assertEquals(Color.GREEN, square.getPixel(99, 99));
    }

    @Test
    public void downscalesNeverUpscalesAndKeepsTinyImages() {
        // 1000 is scaled down to the 720 limit, while 200 stays 200 rather than growing.
        assertEquals(720, CoverUtil.squareCover(image(1000, 1000, Color.RED), 720).getWidth());
        assertEquals(200, CoverUtil.squareCover(image(200, 200, Color.RED), 720).getWidth());
        Bitmap tiny = image(7, 20, Color.RED);
        // The 7 × 20 image is returned as is, not even cropped to a square.
        assertSame(tiny, CoverUtil.squareCover(tiny, 720));
    }
}
