package com.alvivel.livemotion.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.alvivel.livemotion.myPonto.Ponto;
import com.alvivel.livemotion.myPonto.Projecto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The loop renderer of one open project. The points make a displacement field (a motion point
 * pushes its pixels along its arrow, an anchor holds them still, masked pixels never move); each
 * of the {@link #FRAMES} frames of the loop flows the photo along that field. It also plays the
 * loop on the main looper and keeps the editing state of the points (selection, preview point,
 * points changed by rotate/scale).
 */
public class Anim_control {

    public static final int FRAMES = 30;
    /** Spacing in pixels of the coarse grid the field is computed on. */
    private static final int GRID = 8;
    private static final float TOUCH_RADIUS = 40f;
    private static final long FRAME_DELAY_MS = 40;

    public interface AnimFrameListener {
        void onFrameRendered(Bitmap bitmap);
    }

    private final Bitmap bitmap;
    private final List<Ponto> points = new CopyOnWriteArrayList<>();
    private final List<Ponto> selection = new CopyOnWriteArrayList<>();
    private final List<Ponto> modified = new ArrayList<>();
    private Ponto previewPoint;
    private AnimFrameListener listener;
    private volatile int frame;
    private volatile boolean playing;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The last grid field and the point state it was built from (key). */
    private volatile Object[] fieldCache;

    private final Runnable playStep = new Runnable() {
        @Override
        public void run() {
            if (!playing) {
                return;
            }
            Bitmap b = renderFrame(frame, true);
            if (listener != null) {
                listener.onFrameRendered(b);
            }
            frame = (frame + 1) % FRAMES;
            handler.postDelayed(this, FRAME_DELAY_MS);
        }
    };

    private Anim_control(Projecto p) {
        bitmap = p.getBitmap();
        if (p.getPoints() != null) {
            for (Ponto pt : p.getPoints()) {
                points.add(new Ponto(pt));
            }
        }
    }

    public static Anim_control create(Projecto p) {
        return new Anim_control(p);
    }

    public void setFrameListener(AnimFrameListener l) {
        listener = l;
    }

    /** The current frame; while not playing, with the points drawn over it. */
    public Bitmap renderFrame(boolean smooth, float zoomScale) {
        Bitmap out = renderFrame(frame, smooth);
        if (out != null && !playing) {
            drawMarkers(new Canvas(out), zoomScale > 0 ? 1f / zoomScale : 1f);
        }
        return out;
    }

    /** Frame {@code frame} of the loop, without markers. Null while the project has no photo. */
    public Bitmap renderFrame(int frame, boolean smooth) {
        Bitmap src = bitmap;
        if (src == null) {
            return null;
        }
        int w = src.getWidth(), h = src.getHeight();
        float[] field = field(w, h);
        if (field == null) {
            return src.copy(Bitmap.Config.ARGB_8888, true);
        }
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] mask = null;
        Bitmap m = Tools_control.getMaskBitmap();
        if (m != null) {
            if (m.getWidth() != w || m.getHeight() != h) {
                m = Bitmap.createScaledBitmap(m, w, h, false);
            }
            mask = new int[w * h];
            m.getPixels(mask, 0, w, 0, 0, w, h);
        }
        float t = (float) (((frame % FRAMES) + FRAMES) % FRAMES) / FRAMES;
        int[] out = flow(pixels, w, h, field, mask, t, smooth);
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(out, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * The displacement field on the grid (nodes every GRID px, nx * ny of them, x then y per node),
     * or null when no point moves anything. Inverse-distance weighting: at a node, the sum of each
     * point's vector (anchor: 0) times 1/d^2 over the sum of 1/d^2; a point on the node wins.
     * Cached while the points (x, y, vector) and the size stay the same.
     */
    private float[] field(int w, int h) {
        Ponto[] pts = points.toArray(new Ponto[0]);
        float[] key = new float[pts.length * 4 + 2];
        boolean moves = false;
        for (int q = 0; q < pts.length; q++) {
            Ponto p = pts[q];
            key[q * 4] = p.getX();
            key[q * 4 + 1] = p.getY();
            key[q * 4 + 2] = p.isFixo() ? 0f : p.getDestX() - p.getX();
            key[q * 4 + 3] = p.isFixo() ? 0f : p.getDestY() - p.getY();
            moves |= key[q * 4 + 2] != 0f || key[q * 4 + 3] != 0f;
        }
        if (!moves) {
            return null;
        }
        key[key.length - 2] = w;
        key[key.length - 1] = h;
        Object[] cache = fieldCache;
        if (cache != null && Arrays.equals((float[]) cache[0], key)) {
            return (float[]) cache[1];
        }
        int nx = (w - 1) / GRID + 2, ny = (h - 1) / GRID + 2;
        float[] f = new float[nx * ny * 2];
        for (int n = 0; n < nx * ny; n++) {
            float gx = (n % nx) * GRID, gy = (n / nx) * GRID;
            double sw = 0, sx = 0, sy = 0;
            for (int q = 0; q < pts.length * 4; q += 4) {
                float dx = key[q] - gx, dy = key[q + 1] - gy;
                double d2 = dx * dx + dy * dy;
                if (d2 < 1e-6) { // a point on the node: its own vector
                    sw = 1;
                    sx = key[q + 2];
                    sy = key[q + 3];
                    break;
                }
                double wt = 1.0 / d2;
                sw += wt;
                sx += wt * key[q + 2];
                sy += wt * key[q + 3];
            }
            f[n * 2] = (float) (sx / sw);
            f[n * 2 + 1] = (float) (sy / sw);
        }
        fieldCache = new Object[] { key, f };
        return f;
    }

    /**
     * Flows the pixels for loop position t in [0, 1). With v the field at pixel p (bilinear
     * between grid nodes; zero where mask alpha > 0), A samples at p - t*v (content moved t of its
     * arrow forward) and B at p - (t-1)*v (content still 1-t short of its start); the output is
     * (1-t)*A + t*B. At t = 0 it is the photo, and as t nears 1 it nears the photo again, so the
     * loop joins.
     */
    static int[] flow(int[] src, int w, int h, float[] f, int[] mask, float t, boolean smooth) {
        int nx = (w - 1) / GRID + 2;
        int[] out = new int[w * h];
        float[] row = new float[nx * 2];
        int wb = Math.round(t * 256f), wa = 256 - wb;
        for (int y = 0; y < h; y++) {
            // The field along this row: grid rows j and j + 1 mixed by fy, once per row.
            int j = y / GRID;
            float fy = (y - j * GRID) / (float) GRID;
            for (int n = 0, n0 = j * nx * 2; n < nx * 2; n++) {
                row[n] = f[n0 + n] + (f[n0 + nx * 2 + n] - f[n0 + n]) * fy;
            }
            for (int x = 0; x < w; x++) {
                int idx = y * w + x;
                if (mask != null && (mask[idx] >>> 24) != 0) {
                    out[idx] = src[idx];
                    continue;
                }
                int n = (x / GRID) * 2;
                float fx = (x % GRID) / (float) GRID;
                float vx = row[n] + (row[n + 2] - row[n]) * fx;
                float vy = row[n + 1] + (row[n + 3] - row[n + 1]) * fx;
                int a = sample(src, w, h, x - t * vx, y - t * vy, smooth);
                if (wb == 0) {
                    out[idx] = a;
                    continue;
                }
                int b = sample(src, w, h, x + (1 - t) * vx, y + (1 - t) * vy, smooth);
                out[idx] = mix(a, b, wa, wb);
            }
        }
        return out;
    }

    /** Per-channel (a*wa + b*wb) / 256 of two ARGB colours (wa + wb = 256). */
    private static int mix(int a, int b, int wa, int wb) {
        int rb = ((a & 0xff00ff) * wa + (b & 0xff00ff) * wb + 0x800080) >>> 8 & 0xff00ff;
        int ag = ((a >>> 8 & 0xff00ff) * wa + (b >>> 8 & 0xff00ff) * wb + 0x800080) & 0xff00ff00;
        return ag | rb;
    }

    /** The colour at (x, y), clamped to the image: nearest pixel, or bilinear when smooth. */
    private static int sample(int[] src, int w, int h, float x, float y, boolean smooth) {
        x = Math.min(Math.max(x, 0f), w - 1);
        y = Math.min(Math.max(y, 0f), h - 1);
        if (!smooth) {
            return src[(int) (y + 0.5f) * w + (int) (x + 0.5f)];
        }
        int x0 = (int) x, y0 = (int) y;
        int x1 = Math.min(x0 + 1, w - 1), y1 = Math.min(y0 + 1, h - 1);
        int fx = (int) ((x - x0) * 256f + 0.5f), fy = (int) ((y - y0) * 256f + 0.5f);
        int top = mix(src[y0 * w + x0], src[y0 * w + x1], 256 - fx, fx);
        int bottom = mix(src[y1 * w + x0], src[y1 * w + x1], 256 - fx, fx);
        return mix(top, bottom, 256 - fy, fy);
    }

    /** Arrows for motion points, dots for anchors; sizes times s = 1/zoom keep them steady on screen. */
    private void drawMarkers(Canvas canvas, float s) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(3f * s);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (Ponto p : points) {
            drawPoint(canvas, paint, p, selection.contains(p) ? Color.YELLOW : Color.WHITE, s);
        }
        if (previewPoint != null) {
            drawPoint(canvas, paint, previewPoint, Color.CYAN, s);
        }
    }

    private void drawPoint(Canvas canvas, Paint paint, Ponto p, int color, float s) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        if (p.isFixo()) {
            canvas.drawCircle(p.getX(), p.getY(), 8f * s, paint);
            return;
        }
        canvas.drawCircle(p.getX(), p.getY(), 5f * s, paint);
        float dx = p.getDestX() - p.getX(), dy = p.getDestY() - p.getY();
        float len = (float) Math.hypot(dx, dy);
        canvas.drawLine(p.getX(), p.getY(), p.getDestX(), p.getDestY(), paint);
        // Arrow head: two strokes back from the tip, 30 degrees either side of the shaft.
        float head = Math.min(16f * s, len * 0.5f);
        double angle = Math.atan2(dy, dx);
        for (int side = -1; side <= 1; side += 2) {
            double a = angle + Math.PI - side * Math.PI / 6;
            canvas.drawLine(p.getDestX(), p.getDestY(), p.getDestX() + (float) (head * Math.cos(a)),
                    p.getDestY() + (float) (head * Math.sin(a)), paint);
        }
    }

    public void start() {
        if (playing) {
            return;
        }
        playing = true;
        handler.post(playStep);
    }

    public void stop(Context c) {
        handler.removeCallbacks(playStep);
        playing = false;
    }

    public void setFrame(int frame) {
        this.frame = ((frame % FRAMES) + FRAMES) % FRAMES;
    }

    public int getFrame() {
        return frame;
    }

    /** Adds the point itself (not a copy): the editor keeps moving its destination while dragging. */
    public void addPoint(Ponto p) {
        points.add(p);
    }

    public void setPreviewPoint(Ponto p) {
        previewPoint = p;
    }

    /** Selects only the point nearest p's origin within the touch radius; false (no change) if none. */
    public boolean selectPointAt(Ponto p) {
        Ponto best = null;
        float bestDist = TOUCH_RADIUS;
        for (Ponto q : points) {
            float d = q.distanceTo(p);
            if (d <= bestDist) {
                best = q;
                bestDist = d;
            }
        }
        if (best == null) {
            return false;
        }
        selection.clear();
        selection.add(best);
        return true;
    }

    public boolean hasSelection() {
        return !selection.isEmpty();
    }

    /** A copy: the editor clears the list before it hands this one on to the history. */
    public List<Ponto> getModifiedPoints() {
        return new ArrayList<>(modified);
    }

    public void clearModifiedPoints() {
        modified.clear();
    }

    /** Selects exactly the points whose origin lies in rect (edges included; rect may be unsorted). */
    public void selectPointsIn(RectF rect) {
        float l = Math.min(rect.left, rect.right), r = Math.max(rect.left, rect.right);
        float t = Math.min(rect.top, rect.bottom), b = Math.max(rect.top, rect.bottom);
        selection.clear();
        for (Ponto p : points) {
            if (p.getX() >= l && p.getX() <= r && p.getY() >= t && p.getY() <= b) {
                selection.add(p);
            }
        }
    }

    public void clearSelection() {
        selection.clear();
    }

    /** Turns each selected arrow about its origin (positive = clockwise on screen, y down). */
    public void rotateSelection(float degrees) {
        double a = Math.toRadians(degrees);
        float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
        for (Ponto p : selection) {
            if (!p.isFixo()) {
                float dx = p.getDestX() - p.getX(), dy = p.getDestY() - p.getY();
                p.setDestination(p.getX() + dx * cos - dy * sin, p.getY() + dx * sin + dy * cos);
                markModified(p);
            }
        }
    }

    /** Sets each selected arrow to origin + factor * (destination - origin). */
    public void scaleSelection(float factor) {
        for (Ponto p : selection) {
            if (!p.isFixo()) {
                p.setDestination(p.getX() + factor * (p.getDestX() - p.getX()),
                        p.getY() + factor * (p.getDestY() - p.getY()));
                markModified(p);
            }
        }
    }

    private void markModified(Ponto p) {
        if (!modified.contains(p)) {
            modified.add(p);
        }
    }
}
