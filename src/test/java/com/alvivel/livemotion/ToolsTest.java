/*
 * Exercises the photo editor's tool bar on a real project opened through TestSupport.openEditor:
 * buttons 1 to 7 in layscroll choose tools, and touches on zoomImage are given in image pixels and
 * mapped through the view's matrix. Results are read back from the stored project's points and
 * mask, from Tools_control's shared mask bitmap, and from the magnifier, preview and frame views.
 * Each test starts from TestSupport.reset, opens a square grey photo with a 20-pixel red patch,
 * and advances the looper briefly after each click or seek so posted work runs before the asserts.
 */
package com.alvivel.livemotion;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static com.alvivel.livemotion.TestSupport.drag;
import static com.alvivel.livemotion.TestSupport.toView;
import static com.alvivel.livemotion.TestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvivel.livemotion.controllers.Anim_control;
import com.alvivel.livemotion.controllers.Hist_control;
import com.alvivel.livemotion.controllers.Tools_control;
import com.alvivel.livemotion.myPonto.Ponto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

/** The editor's seven tools, magnifier, zoom, selection, frame and brush controls. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Before
    public void setUp() throws Exception {
        // Clears the database helper and tool controller singletons so each editor starts without
        // the last test's project or mask.
        TestSupport.reset();
    }

    @Test
    public void toolButtonsSelectToolsOnlyOnceAProjectIsOpen() throws Exception {
        TestSupport.grantStorage();
        // Built with no pick result, the editor has no project open.
        JavaActivity empty = Robolectric.buildActivity(JavaActivity.class).setup().get();
        int before = empty.tools_control.getSelectedTool();
        // before % 7 + 1 is always another tool in 1..7, e.g. 7 gives 1 and 3 gives 4; neither it
        // nor play may change anything while no project is open.
        click(empty, before % 7 + 1);
        empty.findViewById(R.id.play).performClick();
        assertEquals(before, empty.tools_control.getSelectedTool());
        assertFalse(empty.tools_control.isPlaying());
        assertNotEquals(VISIBLE, JavaActivity.previewImage.getVisibility());

        JavaActivity a = open(300, 100, 100);
        a.findViewById(R.id.play).performClick();
        assertTrue(a.tools_control.isPlaying());
        // With a project open, play starts, and choosing tool 3 stops playback and selects it.
        click(a, 3);
        assertFalse(a.tools_control.isPlaying());
        assertEquals(3, a.tools_control.getSelectedTool());
        for (int i = 0; i < 7; i++) {
            // Every button's second child is a non-empty label, and only index 2, tool 3, is
            // marked selected.
            TextView word = (TextView) ((ViewGroup) bar(a).getChildAt(i)).getChildAt(1);
            assertTrue(word.getText().length() > 0);
            assertEquals(i == 2, bar(a).getChildAt(i).isSelected());
        }
        assertEquals(VISIBLE, JavaActivity.previewImage.getVisibility());
        // Choosing a tool shows the preview with something drawn at (150, 150); a second later it
        // is gone, and choosing another tool shows it again.
        assertTrue(alpha(shown(JavaActivity.previewImage), 150, 150) > 0);
        TestSupport.advance(1000);
        assertEquals(GONE, JavaActivity.previewImage.getVisibility());
        click(a, 4);
        assertEquals(VISIBLE, JavaActivity.previewImage.getVisibility());
    }

    @Test
    public void motionDragIsStoredAndATapNearAPointSelectsIt() throws Exception {
        JavaActivity a = open(300, 100, 100);
        click(a, 1);
        // A tool 1 drag from (100, 100) to (160, 120) stores one moving point whose destination is
        // the drag's end.
        drag(a, 100, 100, 160, 120, 3);
        assertEquals(1, points(a).size());
        assertFalse(points(a).get(0).isFixo());
        // A zero-move drag at (110, 105), about 11 pixels from the point's start, selects it
        // without adding a point or moving it.
        drag(a, 110, 105, 110, 105, 0);
        assertEquals(1, points(a).size());
        assertPoint(points(a).get(0), 100, 100, 160, 120);
        assertTrue(a.anim_control.hasSelection());
    }

    @Test
    public void anchorShowsTheMagnifierWhichMovesAsideNearTheTopCorners() throws Exception {
        // A 300-pixel photo with its red patch at (260..280, 5..25), near the top right corner.
        JavaActivity a = open(300, 260, 5);
        click(a, 2);
        assertAside(a, false);
        float[] right = toView(a, 265, 10), left = toView(a, 20, 20);
        // Touching near the top right with tool 2 shows the magnifier at the start edge; moving to
        // the top left sends it back to the end edge.
        touch(a.zoomImage, ACTION_DOWN, right[0], right[1]);
        assertEquals(VISIBLE, a.lupaImageView.getVisibility());
        assertAside(a, true);
        Bitmap lens = shown(a.lupaImageView);
        int c = lens.getWidth() / 2;
        // The pixel 30 right and down of the lens centre must be red and one near its bottom left
        // corner grey.
        assertEquals(Color.RED, lens.getPixel(c + 30, c + 30));
        assertEquals(Color.GRAY, lens.getPixel(5, lens.getHeight() - 5));
        touch(a.zoomImage, ACTION_MOVE, left[0], left[1]);
        assertAside(a, false);
        touch(a.zoomImage, ACTION_UP, left[0], left[1]);
        assertNotEquals(VISIBLE, a.lupaImageView.getVisibility());
        // Lifting hides the magnifier and stores one fixed point at the lift position (20, 20),
        // its destination equal to itself.
        assertEquals(1, points(a).size());
        assertTrue(points(a).get(0).isFixo());
        assertPoint(points(a).get(0), 20, 20, 20, 20);
    }

    @Test
    public void magnifierMovesAsideOnTouchDownWhenImageAndViewPixelsDiffer() throws Exception {
        // a 600 px photo is shown at about half size: the corner rule is in view pixels
        JavaActivity a = open(600, 0, 0);
        // Positions are chosen in view pixels: y is 1.25 magnifier heights down, right is 20 px
        // from the view's right edge.
        float y = a.lupaImageView.getHeight() * 1.25f, right = a.zoomImage.getWidth() - 20;
        click(a, 2);
        touch(a.zoomImage, ACTION_DOWN, right, y);
        assertAside(a, true);
        touch(a.zoomImage, ACTION_UP, right, y);
        click(a, 3);
        // Tool 3 near the left edge at the same height leaves the magnifier at the end edge.
        touch(a.zoomImage, ACTION_DOWN, 20, y);
        assertAside(a, false);
        touch(a.zoomImage, ACTION_UP, 20, y);
    }

    @Test
    public void freezePaintsAndUnfreezeErasesTheStoredMask() throws Exception {
        JavaActivity a = open(300, 100, 100);
        final long id = a.projecto.getId();
        click(a, 3);
        // Tool 3 dragged along y = 150 from x 50 to 250 paints the 300-wide mask there and leaves
        // (150, 50) clear.
        drag(a, 50, 150, 250, 150, 10);
        Bitmap mask = Tools_control.getMaskBitmap();
        assertEquals(300, mask.getWidth());
        assertTrue(alpha(mask, 100, 150) > 0 && alpha(mask, 250, 150) > 0 && alpha(mask, 150, 50) == 0);
        click(a, 6);
        // A tool 6 tap at (250, 150) erases that spot alone, leaving (100, 150) painted.
        drag(a, 250, 150, 250, 150, 0);
        assertTrue(alpha(mask, 250, 150) == 0 && alpha(mask, 100, 150) > 0);
        // The stored mask is kept at the project's scale; probes (125, 75) and (50, 75) are (250,
        // 150) and (100, 150) halved, which matches a scale of 0.5.
        TestSupport.waitFor(() -> {
            Bitmap s = a.dbHelper.getProject(id).getMaskBitmap();
            return s != null && alpha(s, 125, 75) == 0;
        });
        Bitmap stored = a.dbHelper.getProject(id).getMaskBitmap();
        assertEquals(Math.round(300 * a.projecto.getScale()), stored.getWidth());
        assertTrue(alpha(stored, 50, 75) > 0);

        // reopened: the mask is back at full size, and the rebound tools paint onto it
        JavaActivity b = Robolectric.buildActivity(JavaActivity.class).setup().get();
        // The editor built again with no pick has the last project open after 100 ms.
        TestSupport.advance(100);
        assertEquals(id, b.projecto.getId());
        // The loaded mask is 300 wide again, with the painted and erased spots where they were.
        mask = Tools_control.getMaskBitmap();
        assertEquals(300, mask.getWidth());
        assertTrue(alpha(mask, 100, 150) > 0 && alpha(mask, 250, 150) == 0);
        click(b, 3);
        drag(b, 150, 50, 150, 50, 0);
        mask = Tools_control.getMaskBitmap();
        assertTrue(alpha(mask, 150, 50) > 0 && alpha(mask, 100, 150) > 0);
    }

    @Test
    public void pathDragLaysSpacedStoredPoints() throws Exception {
        JavaActivity a = open(300, 100, 100);
        click(a, 5);
        drag(a, 40, 150, 260, 150, 22);
        // Spacing is in view pixels, so dividing by the zoom scale gives the gap in image pixels.
        float spacing = a.tools_control.getPointSpacing() / a.zoomImage.getZoomScale();
        List<Ponto> points = points(a);
        assertTrue(points.size() >= 4);
        for (int i = 0; i < points.size(); i++) {
            Ponto p = points.get(i);
            // Each point sits on y = 150 and points at the next one's start, the last at the drag
            // end x = 260; gaps lie from spacing minus 0.5 to under spacing plus 10.5.
            assertPoint(p, p.getX(), 150, i + 1 < points.size() ? points.get(i + 1).getX() : 260, 150);
            float gap = i > 0 ? p.getX() - points.get(i - 1).getX() : spacing;
            assertTrue(gap >= spacing - 0.5f && gap < spacing + 10.5f);
        }
        // The last point is less than one spacing short of the drag's end.
        assertTrue(260 - points.get(points.size() - 1).getX() < spacing + 0.5f);

        drag(a, 40, 150, 40, 280, 12); // from an existing point: history gets this stroke's points alone
        // entries is private, so it is read by reflection; the newest entry holds exactly the
        // points the second stroke added.
        Field entries = Hist_control.class.getDeclaredField("entries");
        entries.setAccessible(true);
        List<Hist_control.Entry> history = (List<Hist_control.Entry>) entries.get(a.history);
        assertEquals(points(a).size() - points.size(), history.get(history.size() - 1).points.size());
    }

    @Test
    public void selectionRotatesAndScalesTheArrowsInside() throws Exception {
        JavaActivity a = open(300, 100, 100);
        click(a, 1);
        drag(a, 100, 100, 140, 100, 2);
        // Two arrows: one from (100, 100) 40 px right, one at (250, 250) outside the later
        // selection box.
        drag(a, 250, 250, 250, 280, 2);
        click(a, 4);
        // Children 7 and 8 of layscroll are the rotate and scale buttons, hidden until a selection
        // exists.
        View rotate = bar(a).getChildAt(7), scale = bar(a).getChildAt(8);
        assertEquals(GONE, rotate.getVisibility());
        // A tool 4 drag from (70, 70) to (130, 130) boxes the first arrow only.
        drag(a, 70, 70, 130, 130, 3);
        assertEquals(VISIBLE, rotate.getVisibility());
        rotate.performClick();
        // One rotate turns the first arrow's destination 15 degrees about its start: (140, 100)
        // becomes about (138.6, 110.4); the other arrow is unchanged.
        float cos = (float) Math.cos(Math.toRadians(15)), sin = (float) Math.sin(Math.toRadians(15));
        assertPoint(points(a).get(0), 100, 100, 100 + 40 * cos, 100 + 40 * sin);
        assertPoint(points(a).get(1), 250, 250, 250, 280);
        drag(a, 70, 70, 130, 130, 3);
        assertEquals(VISIBLE, scale.getVisibility());
        scale.performClick();
        // After reselecting, one scale lengthens the arrow from 40 to 50 px at the same angle, a
        // factor of 1.25.
        assertPoint(points(a).get(0), 100, 100, 100 + 50 * cos, 100 + 50 * sin);
        assertPoint(points(a).get(1), 250, 250, 250, 280);
    }

    @Test
    public void pinchZoomsWithToolSevenAndTouchesStillHitTheirPixels() throws Exception {
        JavaActivity a = open(300, 90, 90);
        View v = a.zoomImage;
        float fit = a.zoomImage.getZoomScale();
        float[] f = toView(a, 100, 100);
        click(a, 1);
        // With tool 1 a pinch spreading from 180 to 300 px leaves the zoom alone; with tool 7 the
        // same pinch, shifted 15 px, must zoom past 1.2 times the start.
        pinch(v, f[0], f[1], 180, 300, 0);
        assertEquals(fit, a.zoomImage.getZoomScale(), 1e-3);
        click(a, 7);
        pinch(v, f[0], f[1], 180, 300, 15);
        assertTrue(a.zoomImage.getZoomScale() > fit * 1.2f);

        // tap with tool 2 where the red patch is seen on screen: the anchor lands on the patch
        Bitmap screen = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(screen));
        float sx = 0, sy = 0, n = 0;
        // Averages the positions of every pure red pixel on the drawn view to find the patch on
        // screen; i maps to column i % width and row i / width.
        for (int i = 0; i < v.getWidth() * v.getHeight(); i++) {
            if (screen.getPixel(i % v.getWidth(), i / v.getWidth()) == Color.RED) {
                sx += i % v.getWidth();
                sy += i / v.getWidth();
                n++;
            }
        }
        assertTrue(n > 0);
        click(a, 2);
        // Tapping that centre with tool 2 must store an anchor at image (100, 100), the patch's
        // centre, so touches map through the zoomed matrix.
        touch(v, ACTION_DOWN, sx / n, sy / n);
        touch(v, ACTION_UP, sx / n, sy / n);
        Ponto anchor = null;
        for (Ponto p : points(a)) {
            // Keeps the last fixed point in the stored list.
            anchor = p.isFixo() ? p : anchor;
        }
        assertPoint(anchor, 100, 100, 100, 100);
        // resetZoom returns to the starting scale.
        a.zoomImage.resetZoom();
        assertEquals(fit, a.zoomImage.getZoomScale(), 1e-3);
    }

    @Test
    public void frameAndBrushSeekBarsMoveTheFrameAndResizeTheBrush() throws Exception {
        JavaActivity a = open(300, 100, 100);
        click(a, 1);
        drag(a, 100, 100, 140, 100, 2);
        Bitmap first = a.currentBitmap;
        // Child 9 of layscroll holds the frame seek bar as its first child.
        SeekBar frames = (SeekBar) ((ViewGroup) bar(a).getChildAt(9)).getChildAt(0);
        // Seeking halfway gives a frame strictly between 0 and FRAMES that the controller and
        // stored project share, with a bitmap unlike the earlier one.
        seek(frames, 0.5f);
        int frame = frames.getProgress();
        assertTrue(frame > 0 && frame < Anim_control.FRAMES);
        assertEquals(frame, a.anim_control.getFrame());
        assertEquals(frame, a.dbHelper.getProject(a.projecto.getId()).getFrame());
        assertFalse(first.sameAs(a.currentBitmap));

        // Child 10 is the brush row, hidden until tool 6 is chosen.
        View brush = bar(a).getChildAt(10);
        assertEquals(GONE, brush.getVisibility());
        click(a, 6);
        assertEquals(VISIBLE, brush.getVisibility());
        click(a, 3);
        SeekBar size = (SeekBar) ((ViewGroup) brush).getChildAt(0);
        // Dragging to 1.1 of the width, past the end, sets the largest brush size, and the preview
        // shows a 300-wide strip.
        seek(size, 1.1f);
        assertEquals(VISIBLE, JavaActivity.previewImage.getVisibility());
        Bitmap strip = shown(JavaActivity.previewImage);
        assertEquals(300, strip.getWidth());
        // the disc (taller than the strip) is centred both ways: red at the top, middle and bottom rows
        for (int y : new int[] {1, strip.getHeight() / 2, strip.getHeight() - 2}) {
            assertEquals(Color.RED, strip.getPixel(strip.getWidth() / 2, y));
        }
        // A tool 3 tap at (150, 220) paints 45 px away at (195, 220), so the largest brush reaches
        // at least that far.
        drag(a, 150, 220, 150, 220, 0);
        assertTrue(alpha(Tools_control.getMaskBitmap(), 195, 220) > 0);
    }

    private static JavaActivity open(int size, int patchX, int patchY) throws Exception {
        // Opens the editor on a size x size grey photo with a 20-pixel red patch whose top left
        // corner is (patchX, patchY).
        return TestSupport.openEditor(TestSupport.photo(TestSupport.patchPhoto(size, size, patchX, patchY, 20),
                Bitmap.CompressFormat.PNG));
    }

    private static ViewGroup bar(JavaActivity a) {
        return (ViewGroup) a.findViewById(R.id.layscroll);
    }

    private static void click(JavaActivity a, int tool) {
        // Tools are numbered from 1; 10 ms lets the click's posted work run.
        TestSupport.selectTool(a, tool);
        TestSupport.advance(10);
    }

    private static List<Ponto> points(JavaActivity a) {
        // Points come from the project as read back from the database, so each check also covers
        // storing.
        return a.dbHelper.getProject(a.projecto.getId()).getPoints();
    }

    private static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static int alpha(Bitmap b, int x, int y) {
        // Only alpha is read, so painted means any coverage, whatever the colour.
        return Color.alpha(b.getPixel(x, y));
    }

    private static void assertPoint(Ponto p, float x, float y, float destX, float destY) {
        // All four coordinates are checked within 1.5 image pixels.
        assertEquals(x, p.getX(), 1.5f);
        assertEquals(y, p.getY(), 1.5f);
        assertEquals(destX, p.getDestX(), 1.5f);
        assertEquals(destY, p.getDestY(), 1.5f);
    }

    /** The magnifier, once laid out, sits at the parent's start (left) or end (right) edge. */
    private static void assertAside(JavaActivity a, boolean start) {
        // 20 ms lets the magnifier's new layout apply; the start edge means left 0, the end edge
        // means right equals the parent's width.
        TestSupport.advance(20);
        View lupa = a.lupaImageView;
        assertEquals(start, lupa.getLeft() == 0);
        assertEquals(!start, lupa.getRight() == ((View) lupa.getParent()).getWidth());
    }

    /** A drag on the seek bar from its left end to a fraction of its width. */
    private static void seek(SeekBar bar, float fraction) {
        // Starts 1 px in from the left, passes the halfway point to fraction times the width and
        // lifts there.
        touch(bar, ACTION_DOWN, 1, 5);
        touch(bar, ACTION_MOVE, bar.getWidth() * fraction / 2, 5);
        touch(bar, ACTION_MOVE, bar.getWidth() * fraction, 5);
        touch(bar, ACTION_UP, bar.getWidth() * fraction, 5);
        TestSupport.advance(10);
    }

    /** Two fingers on a diagonal about (cx, cy) spread from one span to another; their centre moves by shift. */
    private static void pinch(View v, float cx, float cy, float from, float to, float shift) {
        long t = SystemClock.uptimeMillis();
        // Puts index 1 into the pointer index bits, so POINTER_DOWN and POINTER_UP name the second
        // finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Pointer 0 goes down, then pointer 1; ten moves 10 ms apart grow the span and shift the
        // centre, then pointer 1 lifts before pointer 0.
        send(v, t, ACTION_DOWN, 1, cx, cy, from);
        send(v, t, MotionEvent.ACTION_POINTER_DOWN | second, 2, cx, cy, from);
        for (int i = 1; i <= 10; i++) {
            send(v, t + i * 10, ACTION_MOVE, 2, cx + shift * i / 10, cy + shift * i / 10, from + (to - from) * i / 10);
        }
        send(v, t + 110, MotionEvent.ACTION_POINTER_UP | second, 2, cx + shift, cy + shift, to);
        send(v, t + 120, ACTION_UP, 1, cx + shift, cy + shift, to);
        TestSupport.advance(10);
    }

    private static void send(View v, long t, int action, int count, float cx, float cy, float span) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        // Each finger sits half the span from the centre on the diagonal, so each axis offset is
        // span / 2 / sqrt 2; a span of 300 gives about 106 px, the fingers 300 px apart.
        float d = span / 2 / (float) Math.sqrt(2);
        for (int i = 0; i < count; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? cx - d : cx + d;
            coords[i].y = i == 0 ? cy - d : cy + d;
        }
        // Ids 0 and 1 are passed for either count; with one pointer only the first id and
        // coordinates are used.
        MotionEvent e = MotionEvent.obtain(t, t, action, count, new int[] {0, 1}, coords, 0, 1, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
