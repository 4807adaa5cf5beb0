/*
 * Android view that copies each frame's ARGB pixels into a bitmap of the PPU's size and draws it
 * scaled with anti-aliasing, filtering and dithering off. It either stretches the bitmap over the
 * whole view or scales it uniformly by the bitmap's width-to-height ratio and centres it.
 */
package com.example.gbemu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class SnesScreen extends View {
    private final Bitmap bitmap = Bitmap.createBitmap(
            SnesPPU.WIDTH, SnesPPU.HEIGHT, Bitmap.Config.ARGB_8888);
    private final Paint paint = new Paint();
    private final Rect dst = new Rect();
    /** Clears anti-aliasing and bitmap filtering for the stretched mode. */
    private final PaintFlagsDrawFilter pixelDrawFilter =
            new PaintFlagsDrawFilter(
                    Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG, 0);
    /** False keeps the SNES 8:7 pixel aspect; true fills the view. */
    private boolean stretchToFill = false;

    public SnesScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        // DENSITY_NONE stops the bitmap from being rescaled for screen density before the canvas
        // scales it.
        bitmap.setDensity(Bitmap.DENSITY_NONE);
        paint.setAntiAlias(false);
        paint.setFilterBitmap(false);
        paint.setDither(false);
    }

    /** Exact aspect is the default; both modes use nearest filtering. */
    public void setStretchToFill(boolean stretchToFill) {
        this.stretchToFill = stretchToFill;
        invalidate();
    }

    /**
     * pixels must hold at least WIDTH × HEIGHT entries laid out row by row with a stride of WIDTH.
     */
    public void setFrame(int[] pixels) {
        bitmap.setPixels(pixels, 0, SnesPPU.WIDTH, 0, 0,
                SnesPPU.WIDTH, SnesPPU.HEIGHT);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;

        if (stretchToFill) {
            // The draw filter is set only in this branch; the aspect branch relies on the paint
            // flags alone.
            canvas.setDrawFilter(pixelDrawFilter);
            dst.set(0, 0, w, h);
            canvas.drawBitmap(bitmap, null, dst, paint);
            return;
        }

        // Fits the width first and falls back to fitting the height. Example: a 1000×500 view with
        // a ratio of 1.25 first gives 1000×800, which is too tall, so it becomes 625×500 with left
        // = 187 and top = 0.
        float sourceAspect = SnesPPU.WIDTH / (float) SnesPPU.HEIGHT;
        int drawW = w;
        int drawH = Math.round(drawW / sourceAspect);
        if (drawH > h) {
            drawH = h;
            drawW = Math.round(drawH * sourceAspect);
        }
        int left = (w - drawW) / 2;
        int top = (h - drawH) / 2;
        dst.set(left, top, left + drawW, top + drawH);
        canvas.drawBitmap(bitmap, null, dst, paint);
    }
}
