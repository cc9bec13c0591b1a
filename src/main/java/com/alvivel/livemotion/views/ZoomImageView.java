package com.alvivel.livemotion.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The editor's image view (scale type matrix): shows the bitmap fitted and centred and, while zoom is on
 * ({@link #setZoomAtivado}), lets a two-finger pinch zoom and a two-finger drag pan. Zoom and pan live in the image
 * matrix (scroll stays 0); two-finger gestures are taken in dispatchTouchEvent, so one-finger touches still reach
 * the touch listener.
 */
public class ZoomImageView extends ImageView {

    private static final float MAX_ZOOM = 8f;   // times the fitted scale

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private ScaleGestureDetector.OnScaleGestureListener scaleListener;
    private boolean zoomAtivado, gesture, refocus;
    private float fitScale = 1f, lastFocusX, lastFocusY;
    private int imageWidth = -1, imageHeight = -1;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale(matrix);
                float target = Math.max(fitScale, Math.min(fitScale * MAX_ZOOM, scale * detector.getScaleFactor()));
                matrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                if (scaleListener != null) {
                    scaleListener.onScale(detector);
                }
                return true;
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            scaleDetector.setQuickScaleEnabled(false);   // a one-finger double-tap drag must stay a tool touch
        }
    }

    public void setZoomAtivado(boolean ativado) {
        zoomAtivado = ativado;
    }

    public void setScaleListener(ScaleGestureDetector.OnScaleGestureListener listener) {
        scaleListener = listener;
    }

    /** Back to the fitted, centred image. */
    public void resetZoom() {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        fitScale = Math.min(getWidth() / (float) d.getIntrinsicWidth(), getHeight() / (float) d.getIntrinsicHeight());
        matrix.setScale(fitScale, fitScale);
        applyMatrix();
    }

    /** The image matrix's current scale: screen pixels per image pixel. */
    public float getZoomScale() {
        return getScale(getImageMatrix());
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        int w = bm == null ? -1 : bm.getWidth(), h = bm == null ? -1 : bm.getHeight();
        if (w != imageWidth || h != imageHeight) {
            imageWidth = w;
            imageHeight = h;
            resetZoom();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            gesture = false;
        }
        if (!zoomAtivado || getDrawable() == null) {
            gesture = false;
            return super.dispatchTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        if (!gesture) {
            if (action != MotionEvent.ACTION_POINTER_DOWN) {
                return super.dispatchTouchEvent(event);
            }
            // a second finger: the gesture is ours until every finger is up, and the listener's touch is cancelled
            gesture = true;
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            refocus = true;
        } else if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() >= 2) {
            float x = 0, y = 0;
            for (int i = 0; i < event.getPointerCount(); i++) {
                x += event.getX(i) / event.getPointerCount();
                y += event.getY(i) / event.getPointerCount();
            }
            if (!refocus) {
                matrix.postTranslate(x - lastFocusX, y - lastFocusY);
                applyMatrix();
            }
            refocus = false;
            lastFocusX = x;
            lastFocusY = y;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            gesture = false;
        }
        return true;
    }

    /** Keeps the image on screen (centred on an axis where it is smaller than the view) and shows the matrix. */
    private void applyMatrix() {
        Drawable d = getDrawable();
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        matrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float shift(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2f - start;
        }
        return start > 0 ? -start : end < size ? size - end : 0;
    }

    private static float getScale(Matrix m) {
        float[] values = new float[9];
        m.getValues(values);
        return values[Matrix.MSCALE_X];
    }
}
