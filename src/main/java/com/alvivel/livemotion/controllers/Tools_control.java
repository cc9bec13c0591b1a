/*
 * Turns taps and drags in the editor into state changes and listener calls, and paints the editing
 * overlay onto a frame. getInstance creates the singleton, and bind builds a fresh set of controls
 * whenever the activity differs, so getInstance must run before any other call. The click and
 * SeekBar handlers call into the activity's anim_control and the listener only once
 * setProjectOpen(true) has run and a listener is set. Freeze and unfreeze strokes draw into the
 * static mask in image pixels, dividing the brush size by the zoom. drawOverlay then stretches
 * that mask over the frame together with the selection outline and brush preview.
 */
package com.alvivel.livemotion.controllers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvivel.livemotion.JavaActivity;
import com.alvivel.livemotion.R;
import com.alvivel.livemotion.myPonto.Ponto;

/**
 * The editor's tools, a singleton bound to the open JavaActivity ({@link #getInstance} rebinds it to a new one).
 * It builds its controls in code inside the activity's {@code layscroll}: a button for each tool (1 motion arrow,
 * 2 anchor, 3 freeze, 4 select, 5 motion path, 6 unfreeze, 7 zoom), Rotate and Scale buttons for a selection, a
 * frame SeekBar and a brush-size SeekBar. It keeps the selected tool, the playing state, the rectangle selection
 * and the freeze mask (static, image-sized, alpha > 0 = frozen), draws the editing overlay onto a frame, and tells
 * the activity of each step through a {@link ToolEventListener}.
 */
public class Tools_control {

    /**
     * Tool numbers start at 1, and each is one more than its index in ICONS, WORDS and
     * toolButtons.
     */
    public static final int TOOL_MOTION = 1, TOOL_ANCHOR = 2, TOOL_FREEZE = 3, TOOL_SELECT = 4, TOOL_PATH = 5,
            TOOL_UNFREEZE = 6, TOOL_ZOOM = 7;

    /** What the activity does as the tools act. */
    public interface ToolEventListener {
        void onFrameChanged(int index);
        void showOverlayPreview(int tool, Bitmap icon);
        void showCircleIndicator(int size, Bitmap disc);
        void onToolStarted();
        void onToolStopped();
        void onSelectionStarted();
        void onSelectionMoved();
        void onSelectionEnded();
        void onSelectionCleared();
        void onRotateStarted();
        void onRotateEnded();
        void onScaleStarted();
        void onFrameSelected(int index);
        void onCommitEdits();
    }

    /**
     * The order must match the TOOL_ constants: tool n uses ICONS[n - 1] and WORDS[n - 1], so
     * reordering one array without the other mislabels the buttons.
     */
    private static final int[] ICONS = {R.drawable.tool_motion, R.drawable.tool_anchor, R.drawable.tool_freeze,
            R.drawable.tool_select, R.drawable.tool_path, R.drawable.tool_unfreeze, R.drawable.tool_zoom};
    private static final int[] WORDS = {R.string.tool_motion, R.string.tool_anchor, R.string.tool_freeze,
            R.string.tool_select, R.string.tool_path, R.string.tool_unfreeze, R.string.tool_zoom};
    private static final int OVERLAY_ALPHA = 120;
    private static final int MASK_COLOR = Color.RED;
    private static final float SELECT_TOLERANCE = 24f;            // screen px added round the selection
    private static final int BRUSH_MIN = 10, BRUSH_MAX = 120;

    private static Tools_control instance;
    /**
     * Static, so it outlives a rebind to a new activity; only anotherInit and setMaskBitmap
     * replace it from outside.
     */
    private static Bitmap maskBitmap;

    private JavaActivity activity;
    private ToolEventListener listener;
    private final View[] toolButtons = new View[ICONS.length];
    private View rotateButton, scaleButton, brushGroup;
    private SeekBar frameBar;
    private int selectedTool = TOOL_MOTION;
    private int brushSize = 40;                                   // brush diameter, screen px
    /**
     * bind and anotherInit reset all six flags together, but anotherInit keeps projectOpen.
     */
    private boolean projectOpen, playing, selecting, showOutline, showPreview, maskEditing;
    private RectF selection;

    /**
     * A changed activity triggers bind, which adds a new set of controls to that activity's
     * layscroll and drops the old views held here.
     */
    public static Tools_control getInstance(JavaActivity a) {
        if (instance == null) {
            instance = new Tools_control();
        }
        if (instance.activity != a) {
            instance.bind(a);
        }
        return instance;
    }

    /**
     * selectedTool is not reset here, so a rebind keeps the last tool highlighted.
     */
    private void bind(JavaActivity a) {
        activity = a;
        projectOpen = playing = selecting = showOutline = showPreview = maskEditing = false;
        selection = null;
        LinearLayout bar = a.findViewById(R.id.layscroll);
        // The final local copy gives each click listener its own tool number: button i selects
        // tool i + 1.
        for (int i = 0; i < ICONS.length; i++) {
            final int tool = i + 1;
            toolButtons[i] = addButton(bar, ICONS[i], WORDS[i], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTool(tool);
                }
            });
        }
        // Each press turns the selection by 15 and commits at once; the listener hears started,
        // ended, then commit in that order.
        rotateButton = addButton(bar, R.drawable.rotate, R.string.rotate, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.anim_control != null && listener != null) {
                    listener.onRotateStarted();
                    activity.anim_control.rotateSelection(15f);
                    listener.onRotateEnded();
                    listener.onCommitEdits();
                }
            }
        });
        // Each press scales the selection by 1.25 (two presses give 1.5625); unlike rotate, no end
        // callback comes before the commit.
        scaleButton = addButton(bar, R.drawable.scale, R.string.scale, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.anim_control != null && listener != null) {
                    listener.onScaleStarted();
                    activity.anim_control.scaleSelection(1.25f);
                    listener.onCommitEdits();
                }
            }
        });
        frameBar = new SeekBar(a);
        // Progress runs from 0 to FRAMES - 1, one step per frame index.
        frameBar.setMax(Anim_control.FRAMES - 1);
        frameBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int i, boolean fromUser) {
                // Only user drags preview frames live; setFrame moves the bar with fromUser false,
                // so it triggers no callback here.
                if (fromUser && ready()) {
                    listener.onFrameSelected(i);
                    activity.refreshCanvas();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
                if (ready()) {
                    // The final position is reported once, when the finger lifts.
                    listener.onFrameChanged(s.getProgress());
                }
            }
        });
        addLabelled(bar, R.string.frame, frameBar, (int) dp(140), ViewGroup.LayoutParams.WRAP_CONTENT);
        SeekBar brushBar = new SeekBar(a);
        // The bar holds an offset from BRUSH_MIN: max 110, and the starting size 40 sits at
        // progress 30.
        brushBar.setMax(BRUSH_MAX - BRUSH_MIN);
        // Set before the listener is attached, so this initial value calls nothing.
        brushBar.setProgress(brushSize - BRUSH_MIN);
        brushBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int i, boolean fromUser) {
                // Updated even when not ready, so the size is kept before a project opens;
                // progress 0 gives 10 and 110 gives 120.
                brushSize = BRUSH_MIN + i;
                if (fromUser && ready()) {
                    listener.showCircleIndicator(brushSize, discBitmap(brushSize));
                    setShowPreview(true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
                if (ready()) {
                    // On release the indicator is sent null in place of the disc bitmap.
                    listener.showCircleIndicator(brushSize, null);
                }
            }
        });
        brushGroup = addLabelled(bar, R.string.brush, brushBar, (int) dp(140), ViewGroup.LayoutParams.WRAP_CONTENT);
        // Rotate and Scale start hidden until a selection exists.
        setHasSelection(false);
        showToolState();
    }

    private float dp(float v) {
        return v * activity.getResources().getDisplayMetrics().density;
    }

    /** A small vertical button (tool_bg background): an icon over its word. */
    private View addButton(LinearLayout bar, int icon, int word, View.OnClickListener click) {
        ImageView image = new ImageView(activity);
        image.setImageResource(icon);
        LinearLayout button = addLabelled(bar, word, image, (int) dp(36), (int) dp(36));
        button.setBackgroundResource(R.drawable.tool_bg);
        button.setOnClickListener(click);
        return button;
    }

    /** A vertical group in the bar: the view (width x height) over its word. */
    private LinearLayout addLabelled(LinearLayout bar, int word, View view, int width, int height) {
        LinearLayout group = new LinearLayout(activity);
        group.setOrientation(LinearLayout.VERTICAL);
        group.setGravity(Gravity.CENTER);
        int pad = (int) dp(4);
        group.setPadding(pad, pad, pad, pad);
        TextView text = new TextView(activity);
        text.setText(word);
        text.setTextColor(Color.WHITE);
        text.setTextSize(11);
        group.addView(view, new LinearLayout.LayoutParams(width, height));
        group.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bar.addView(group, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return group;
    }

    /**
     * Shared gate for both SeekBars' handlers.
     */
    private boolean ready() {
        return projectOpen && activity.anim_control != null && listener != null;
    }

    private void selectTool(int tool) {
        if (!projectOpen) {
            return;
        }
        // Picking a tool while playing stops playback and resets the play icon first.
        if (playing) {
            stopPlayback();
            JavaActivity.setPlayicon();
        }
        clearSelection();
        selectedTool = tool;
        showToolState();
        // Zoom gestures are switched on only for the zoom tool and off for every other tool.
        activity.zoomImage.setZoomAtivado(tool == TOOL_ZOOM);
        JavaActivity.previewImage.setVisibility(View.VISIBLE);
        if (listener != null) {
            // The icon is decoded anew from resources on each selection and handed to the
            // listener.
            listener.showOverlayPreview(tool, BitmapFactory.decodeResource(activity.getResources(), ICONS[tool - 1]));
        }
    }

    private void showToolState() {
        for (int i = 0; i < toolButtons.length; i++) {
            toolButtons[i].setSelected(i + 1 == selectedTool);
        }
        // The brush-size group shows only for the two mask tools.
        brushGroup.setVisibility(selectedTool == TOOL_FREEZE || selectedTool == TOOL_UNFREEZE ? View.VISIBLE : View.GONE);
    }

    public void setToolEventListener(ToolEventListener l) {
        listener = l;
    }

    public int getSelectedTool() {
        return selectedTool;
    }

    /** Until a project is open the tool buttons do nothing and playback cannot start. */
    public void setProjectOpen(boolean open) {
        projectOpen = open;
    }

    /** Back to the fresh state: no mask, no selection, not playing. */
    public void anotherInit() {
        maskBitmap = null;
        playing = selecting = showOutline = showPreview = maskEditing = false;
        selection = null;
        setHasSelection(false);
    }

    public boolean isPlaying() {
        return playing;
    }

    public void startPlayback() {
        // Ignored while no project is open or when already playing, so onToolStarted fires once
        // per start.
        if (projectOpen && !playing) {
            playing = true;
            if (listener != null) {
                listener.onToolStarted();
            }
        }
    }

    public void stopPlayback() {
        if (playing) {
            playing = false;
            if (listener != null) {
                listener.onToolStopped();
            }
        }
    }

    public void setFrame(int frame) {
        frameBar.setProgress(frame);
    }

    /** Selects the points inside the rectangle start–current, grown by a touch tolerance times factor. */
    public void updateSelection(Ponto start, Ponto current, float factor) {
        if (activity.anim_control == null) {
            return;
        }
        // Example: start (100, 50), current (60, 80), factor 0.5 gives grow 12 and the rectangle
        // (48, 38, 112, 92).
        float grow = SELECT_TOLERANCE * factor;
        selection = new RectF(Math.min(start.getX(), current.getX()) - grow, Math.min(start.getY(), current.getY()) - grow,
                Math.max(start.getX(), current.getX()) + grow, Math.max(start.getY(), current.getY()) + grow);
        activity.anim_control.selectPointsIn(selection);
        showOutline = true;
        // The first update of a drag reports started; later ones report moved, until
        // setSelecting(false) or clearSelection resets selecting.
        boolean moved = selecting;
        selecting = true;
        if (listener != null) {
            if (moved) {
                listener.onSelectionMoved();
            } else {
                listener.onSelectionStarted();
            }
        }
    }

    public void setSelecting(boolean s) {
        // Only a change from true to false fires onSelectionEnded; repeated false calls do
        // nothing.
        boolean ended = selecting && !s;
        selecting = s;
        if (ended && listener != null) {
            listener.onSelectionEnded();
        }
    }

    public void clearSelection() {
        if (activity.anim_control != null) {
            activity.anim_control.clearSelection();
        }
        selection = null;
        selecting = showOutline = false;
        setHasSelection(false);
        if (listener != null) {
            listener.onSelectionCleared();
        }
    }

    /** Shows or hides the Rotate and Scale buttons. */
    public void setHasSelection(boolean has) {
        rotateButton.setVisibility(has ? View.VISIBLE : View.GONE);
        scaleButton.setVisibility(has ? View.VISIBLE : View.GONE);
    }

    public void setShowOutline(boolean show) {
        showOutline = show;
    }

    public void setShowPreview(boolean show) {
        showPreview = show;
    }

    /** True while a freeze or unfreeze stroke is under way. */
    public void setMaskEditing(boolean editing) {
        maskEditing = editing;
    }

    public static Bitmap getMaskBitmap() {
        return maskBitmap;
    }

    public static void setMaskBitmap(Bitmap mask) {
        maskBitmap = mask;
    }

    public static int getOverlayAlpha() {
        return OVERLAY_ALPHA;
    }

    public int getPointSpacing() {
        return 40;
    }

    /** The blur that softens the brush's edge, sized for the zoom. */
    public MaskFilter getMaskFilter(float zoom) {
        // Blur radius is brush / 8 / zoom, at least 1: size 40 at zoom 2 gives 2.5; size 10 at
        // zoom 4 gives 0.3125, raised to 1.
        return new BlurMaskFilter(Math.max(1f, brushSize / 8f / safe(zoom)), BlurMaskFilter.Blur.NORMAL);
    }

    /** Freezes a soft disc of the brush radius / zoom at (x, y), in image pixels. */
    public void paintMask(float x, float y, float zoom) {
        drawDisc(x, y, zoom, false);
    }

    /** Unfreezes a soft disc of the brush radius / zoom at (x, y), in image pixels. */
    public void eraseMask(float x, float y, float zoom) {
        drawDisc(x, y, zoom, true);
    }

    private void drawDisc(float x, float y, float zoom, boolean erase) {
        // Without a loaded photo there is no size for the mask, so the stroke is dropped.
        Bitmap photo = activity.projecto == null ? null : activity.projecto.getBitmap();
        if (photo == null) {
            return;
        }
        int w = photo.getWidth(), h = photo.getHeight();
        // An immutable mask, or one of another size (such as one stored at half scale), cannot be
        // drawn on directly, so a new photo-sized mask is made.
        if (maskBitmap == null || !maskBitmap.isMutable() || maskBitmap.getWidth() != w || maskBitmap.getHeight() != h) {
            // made on first use; a mask set from storage is redrawn at the image's size
            Bitmap mask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            if (maskBitmap != null) {
                // The old mask is stretched over the whole new one with filtering, so earlier
                // frozen areas keep their place in proportion.
                new Canvas(mask).drawBitmap(maskBitmap, null, new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
            }
            maskBitmap = mask;
        }
        Paint paint = brushPaint(zoom);
        // CLEAR sets the covered pixels to transparent, which unfreezes them; the blur still
        // softens the edge.
        if (erase) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        // The radius is half the screen-size brush divided by zoom: size 40 at zoom 2 gives 10
        // image pixels.
        new Canvas(maskBitmap).drawCircle(x, y, brushSize / 2f / safe(zoom), paint);
    }

    private Paint brushPaint(float zoom) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(MASK_COLOR);
        paint.setMaskFilter(getMaskFilter(zoom));
        return paint;
    }

    private static float safe(float zoom) {
        return zoom > 0 ? zoom : 1f;
    }

    /**
     * A size × size opaque disc at full size for the brush indicator, with no blur and no zoom.
     */
    private static Bitmap discBitmap(int size) {
        Bitmap disc = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(MASK_COLOR);
        new Canvas(disc).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return disc;
    }

    /** Draws onto the frame the mask, the selection outline and the brush preview, as they are shown. */
    public void drawOverlay(Bitmap frame, float zoom) {
        // Drawing needs a mutable bitmap; an immutable or null frame is left as it is.
        if (frame == null || !frame.isMutable()) {
            return;
        }
        Canvas canvas = new Canvas(frame);
        if (maskBitmap != null) {
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            // 120 of 255 lets the frame show through the red frozen areas.
            paint.setAlpha(OVERLAY_ALPHA);
            // The mask is stretched to the frame's size, so a frame of another size still lines
            // up.
            canvas.drawBitmap(maskBitmap, null, new Rect(0, 0, frame.getWidth(), frame.getHeight()), paint);
        }
        if (showOutline && selection != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            // The width is divided by the zoom: at zoom 2 the line is 1 pixel of the frame.
            paint.setStrokeWidth(2f / safe(zoom));
            paint.setColor(Color.YELLOW);
            canvas.drawRect(selection, paint);
        }
        if (showPreview) {
            Paint paint = brushPaint(zoom);
            paint.setAlpha(OVERLAY_ALPHA);
            // The preview disc sits at the frame's centre, not at a touch point, with the same
            // soft paint as a stroke.
            canvas.drawCircle(frame.getWidth() / 2f, frame.getHeight() / 2f, brushSize / 2f / safe(zoom), paint);
        }
    }
}
