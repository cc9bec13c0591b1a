/*
 * Robolectric tests that open the editor on a photo with an arrow, render loop frames with
 * Anim_control.renderFrame and compare their pixels, and drive playback from the play button and
 * from the activity's pause. Frame tests locate the moving patch by averaging the positions of the
 * pixels with little green. Other tests check that anchored and masked pixels stay as in the
 * photo. The pixel helpers px and diff assume 200 x 200 bitmaps, stored row by row.
 */
package com.alvivel.livemotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alvivel.livemotion.controllers.Anim_control;
import com.alvivel.livemotion.controllers.Tools_control;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The loop renderer and its player, driven through the editor. */
@RunWith(RobolectricTestRunner.class)
public class AnimTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private static Bitmap shown(JavaActivity a) {
        // The cast assumes the editor's view holds a BitmapDrawable; any other drawable throws
        // ClassCastException.
        return ((BitmapDrawable) a.zoomImage.getDrawable()).getBitmap();
    }

    private static int icon(JavaActivity a) {
        // Robolectric's shadow records the resource a drawable was made from, so the test can tell
        // the play icon from the pause icon without comparing pixels.
        return shadowOf(((ImageView) a.findViewById(R.id.play)).getDrawable()).getCreatedFromResId();
    }

    /** The pixels of a 200 x 200 bitmap. */
    private static int[] px(Bitmap b) {
        // Row-major with stride 200: pixel (x, y) is at index y * 200 + x, so callers get x back
        // as i % 200 and y as i / 200.
        int[] p = new int[200 * 200];
        b.getPixels(p, 0, 200, 0, 0, 200, 200);
        return p;
    }

    /** Mean difference of the red channels. */
    private static double diff(Bitmap a, Bitmap b) {
        // Only the red channel counts, averaged over all 40000 pixels: 400 pixels differing by 255
        // in red give 400 * 255 / 40000 = 2.55.
        int[] pa = px(a), pb = px(b);
        long sum = 0;
        for (int i = 0; i < pa.length; i++) {
            sum += Math.abs(Color.red(pa[i]) - Color.red(pb[i]));
        }
        return (double) sum / pa.length;
    }

    @Test
    public void framesCarryThePatchAlongTheArrowAndLoop() throws Exception {
        JavaActivity a = TestSupport.arrowEditor(); // patch centred at (70, 100), arrow 60 px right
        Anim_control anim = a.anim_control;
        // sameAs compares every pixel, so frame 0 must be exactly the project's photo.
        assertTrue(anim.renderFrame(0, false).sameAs(a.projecto.getBitmap()));
        for (int k : new int[] {3, 9, 12}) {
            // The part moved forward weighs 1 - k/30 > 1/2: the pixels with little green.
            int[] f = px(anim.renderFrame(k, false));
            double sx = 0, sy = 0;
            int n = 0;
            for (int i = 0; i < f.length; i++) {
                if (Color.green(f[i]) < 0x44) {
                    sx += i % 200;
                    sy += i / 200;
                    n++;
                }
            }
            // At least 101 matching pixels are needed, so the centroid never comes from a few
            // stray pixels and never divides by n = 0.
            assertTrue("frame " + k, n > 100);
            // The centroid moves linearly along the arrow: for k = 3 the expected x is 70 + 180 /
            // FRAMES, within one pixel.
            assertEquals("frame " + k, 70 + 60f * k / Anim_control.FRAMES, sx / n, 1.0);
            // The arrow is horizontal, so the centroid's y stays at the patch centre, 100.
            assertEquals("frame " + k, 100, sy / n, 1.0);
        }
        Bitmap first = anim.renderFrame(0, false);
        // One frame's change from frame 0 sets the scale for the wrap-around check below.
        double step = diff(first, anim.renderFrame(1, false));
        assertTrue(step > 0);
        // The last frame must be within twice one step of frame 0, so wrapping from FRAMES - 1
        // back to 0 is no bigger jump than an ordinary frame step.
        assertTrue(diff(anim.renderFrame(Anim_control.FRAMES - 1, false), first) < 2 * step);
    }

    @Test
    public void anchorsAndFreezeMaskHoldTheirPixels() throws Exception {
        // Blue at the motion point (40, 100), red at the anchor (150, 50), green under the mask (150, 150).
        Bitmap photo = TestSupport.patchPhoto(200, 200, 140, 40, 20);
        Canvas c = new Canvas(photo);
        c.drawRect(30, 90, 50, 110, TestSupport.paint(Color.BLUE));
        c.drawRect(140, 140, 160, 160, TestSupport.paint(Color.GREEN));
        JavaActivity a = TestSupport.openEditor(TestSupport.photo(photo, Bitmap.CompressFormat.PNG));
        TestSupport.selectTool(a, Tools_control.TOOL_MOTION);
        TestSupport.drag(a, 40, 100, 70, 100, 3);
        TestSupport.selectTool(a, Tools_control.TOOL_ANCHOR);
        // Start and end are the same point, which places the anchor at (150, 50).
        TestSupport.drag(a, 150, 50, 150, 50, 0);
        TestSupport.selectTool(a, Tools_control.TOOL_FREEZE);
        TestSupport.drag(a, 142, 150, 158, 150, 4);
        int[] mask = px(Tools_control.getMaskBitmap()), p = px(photo);
        // The freeze stroke across the green square must have marked its centre in the mask.
        assertTrue(Color.alpha(mask[150 * 200 + 150]) > 0);
        for (int k : new int[] {10, 20}) {
            int[] f = px(a.anim_control.renderFrame(k, false));
            // The motion point must change, otherwise the held-pixel checks below would pass on a
            // frame that moves nothing.
            assertNotEquals(p[100 * 200 + 40], f[100 * 200 + 40]);
            for (int i = 0; i < f.length; i++) {
                // Pixels under any non-transparent mask pixel, or within 5 px of the anchor (150,
                // 50), must match the photo exactly.
                if (Color.alpha(mask[i]) > 0 || Math.hypot(i % 200 - 150, i / 200 - 50) <= 5) {
                    assertEquals("frame " + k + " at " + i % 200 + "," + i / 200, p[i], f[i]);
                }
            }
        }
    }

    /** Not playing: icon play, the edit view with the arrow's origin marker, no more frames. */
    private static void assertStopped(JavaActivity a) {
        assertFalse(a.tools_control.isPlaying());
        assertEquals(R.drawable.play, icon(a));
        Bitmap edit = shown(a);
        // Pixel (70, 100) is the arrow's origin, where the edit view draws a white marker.
        assertEquals(Color.WHITE, edit.getPixel(70, 100));
        TestSupport.advance(200);
        // assertSame checks the same bitmap object is still shown 200 ms later, so no frame
        // replaced it.
        assertSame(edit, shown(a));
    }

    @Test
    public void playButtonAndPauseStartAndStopPlayback() throws Exception {
        JavaActivity a = TestSupport.arrowEditor();
        a.findViewById(R.id.play).performClick();
        assertTrue(a.tools_control.isPlaying());
        assertEquals(R.drawable.pause, icon(a));
        TestSupport.advance(0);
        // advance(0) lets the first frame through: frame 0, equal to the photo.
        assertTrue(shown(a).sameAs(a.projecto.getBitmap())); // frame 0, no markers
        TestSupport.advance(5 * 40);
        // After 5 × 40 ms the counter reads 6 while the view shows frame 5, so getFrame is one
        // ahead of the displayed frame.
        assertEquals(6, a.anim_control.getFrame());
        assertTrue(shown(a).sameAs(a.anim_control.renderFrame(5, true)));
        a.findViewById(R.id.play).performClick();
        assertStopped(a);

        a.findViewById(R.id.play).performClick();
        TestSupport.advance(80);
        // Pausing the activity must stop playback just as the button does.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        assertStopped(a);
    }
}
