/*
 * Makes a blurred copy of a loaded picture for another view's background. The source is scaled
 * into a pooled bitmap that is one sample-th of the output view's measured size. A horizontal and
 * then a vertical box pass blur its ARGB ints, and the result is set as that background. Together
 * the two passes average a square window around each pixel.
 */
package com.belderix.mx_image_loader_engine_glide.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

/**
 * Blurs a loaded picture into the background of another view, in plain Java (a box blur).
 */
public class BlurTransformation {
    private final Context mContext;
    private final BitmapPool mBitmapPool;
    private final int mRadius;
    private final int mSample;

    public BlurTransformation(Context context, BitmapPool pool, int radius, int sample) {
        mContext = context;
        mBitmapPool = pool;
        mRadius = radius;
        mSample = sample;
    }

    /**
     * Shrinks the source by the sample to the output view's measured size, blurs it and sets it as
     * the output view's background.
     *
     * @param source     the loaded picture
     * @param sourceView the view that shows the sharp picture
     * @param outputView the view that gets the blurred copy
     */
    public void transformToView(Bitmap source, View sourceView, View outputView) {
        // max(1, ...) keeps the bitmap at least 1 x 1 when the view measures smaller than the
        // sample; a 100 pixel view with sample 4 gives 25.
        int width = Math.max(1, outputView.getMeasuredWidth() / mSample);
        int height = Math.max(1, outputView.getMeasuredHeight() / mSample);
        Bitmap bitmap = mBitmapPool.get(width, height, Bitmap.Config.ARGB_8888);
        // A null source rect draws the whole source, stretched into the small bitmap; the filter
        // flag smooths the downscale.
        new Canvas(bitmap).drawBitmap(source, null, new Rect(0, 0, width, height),
                new Paint(Paint.FILTER_BITMAP_FLAG));

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Rows first: each row has width pixels, step 1, and rows start width apart.
        blur(pixels, width, height, 1, width);
        // Then columns: each column has height pixels, width apart, and columns start 1 apart.
        blur(pixels, height, width, width, 1);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        outputView.setBackground(new BitmapDrawable(mContext.getResources(), bitmap));
    }

    /**
     * One pass of a box blur along every line of the pixels: a line has length pixels, step apart,
     * and lines start lineStep apart.
     */
    private void blur(int[] pixels, int length, int lines, int step, int lineStep) {
        // Each line is copied first because the pass writes its results back into pixels that
        // later windows of the same line still read.
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            int start = l * lineStep;
            for (int i = 0; i < length; i++) {
                line[i] = pixels[start + i * step];
            }
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0;
                // The window is clipped at the line's ends, so it holds fewer pixels there: with
                // radius 25, i = 0 averages 26 pixels and a middle pixel averages 51.
                int from = Math.max(0, i - mRadius), to = Math.min(length - 1, i + mRadius);
                for (int j = from; j <= to; j++) {
                    // >>> keeps alpha unsigned; >> would sign-extend an opaque pixel into a
                    // negative sum.
                    a += line[j] >>> 24;
                    r += (line[j] >> 16) & 0xFF;
                    g += (line[j] >> 8) & 0xFF;
                    b += line[j] & 0xFF;
                }
                int n = to - from + 1;
                // Integer division rounds each channel down.
                pixels[start + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
