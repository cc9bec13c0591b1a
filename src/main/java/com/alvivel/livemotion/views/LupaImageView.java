package com.alvivel.livemotion.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The magnifier: shows a square of the source bitmap around an image point, magnified beyond the editor's zoom,
 * with a cross at its centre.
 */
public class LupaImageView extends ImageView {

    private static final float MAGNIFY = 2f;   // times the editor's on-screen zoom

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint crossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap source, lens;
    private float zoom = 1f;

    public LupaImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_XY);
        crossPaint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
    }

    /** The bitmap to magnify, and the editor's zoom (screen pixels per image pixel). */
    public void setSourceBitmap(Bitmap bitmap, float zoom) {
        source = bitmap;
        this.zoom = zoom > 0 ? zoom : 1f;
    }

    /** Shows the square of the source around image point (x, y). */
    public void moveTo(float x, float y) {
        if (source == null) {
            return;
        }
        int side = getWidth() > 0 ? getWidth() : (int) (120 * getResources().getDisplayMetrics().density);
        if (lens == null || lens.getWidth() != side) {
            lens = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        }
        float scale = zoom * MAGNIFY;
        Canvas canvas = new Canvas(lens);
        canvas.drawColor(Color.BLACK);
        canvas.save();
        canvas.scale(scale, scale);
        canvas.translate(side / 2f / scale - x, side / 2f / scale - y);
        canvas.drawBitmap(source, 0, 0, bitmapPaint);
        canvas.restore();
        float c = side / 2f, arm = side / 8f, w = crossPaint.getStrokeWidth();
        for (int color : new int[] {Color.BLACK, Color.WHITE}) {   // a dark edge keeps it seen on light photos
            crossPaint.setColor(color);
            canvas.drawLine(c - arm, c, c + arm, c, crossPaint);
            canvas.drawLine(c, c - arm, c, c + arm, crossPaint);
            crossPaint.setStrokeWidth(w / 2f);
        }
        crossPaint.setStrokeWidth(w);
        setImageBitmap(lens);
        invalidate();
    }
}
