package com.alvivel.livemotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvivel.livemotion.controllers.Anim_control;
import com.alvivel.livemotion.controllers.AppInitializer;
import com.alvivel.livemotion.myPonto.Projecto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/** Saving the loop as a GIF from the editor, and the "My work" list. */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /** The activity the editor started: SaveActivity with the open project. */
    private static Intent started(JavaActivity a) {
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(a.projecto.getId(), ((Projecto) started.getSerializableExtra(SaveActivity.EXTRA_PROJECT)).getId());
        return started;
    }

    private static boolean red(int rgb) {
        return (rgb >> 16 & 255) - (rgb >> 8 & 255) > 100;
    }

    @Test
    public void saveWritesALoopingGifOfTheLoop() throws Exception {
        Splash.res_ads = false;
        JavaActivity a = TestSupport.arrowEditor();
        a.findViewById(R.id.save).performClick();
        SaveActivity s = Robolectric.buildActivity(SaveActivity.class, started(a)).setup().get();
        TextView status = s.findViewById(R.id.save_status);
        TestSupport.waitFor(() -> !status.getText().toString().equals(s.getString(R.string.saving)));

        File[] gifs = AppInitializer.getSavedDir(s).listFiles();
        assertEquals(1, gifs.length);
        String path = gifs[0].getAbsolutePath();
        assertEquals(s.getString(R.string.saved, path), status.getText().toString());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
        Bitmap shown = ((BitmapDrawable) ((ImageView) s.findViewById(R.id.save_preview)).getDrawable()).getBitmap();
        assertTrue(red(shown.getPixel(70, 100)) && !red(shown.getPixel(100, 100)));

        byte[] bytes = Files.readAllBytes(gifs[0].toPath());
        int loop = new String(bytes, "ISO-8859-1").indexOf("NETSCAPE2.0\u0003\u0001");
        assertTrue("no looping block", loop > 0);
        assertEquals(0, (bytes[loop + 13] & 255) | (bytes[loop + 14] & 255) << 8); // 0 = forever
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(gifs[0]));
        assertEquals(Anim_control.FRAMES, reader.getNumImages(true));
        BufferedImage first = reader.read(0), third = reader.read(Anim_control.FRAMES / 3);
        // A third of the loop on, the patch is 20 px along the arrow.
        assertTrue(red(first.getRGB(70, 100)) && !red(first.getRGB(90, 100)));
        assertTrue(!red(third.getRGB(70, 100)) && red(third.getRGB(90, 100)));
    }

    @Test
    public void saveAtTheAdCounterGoesOnPastTheNoFillInterstitial() throws Exception {
        Splash.adtype = "facebook";
        Splash.interstitialAd = new com.facebook.ads.InterstitialAd(RuntimeEnvironment.getApplication(), "test");
        JavaActivity a = TestSupport.arrowEditor();
        while (Splash.increment < Splash.counter) { // before the counter: straight on
            a.findViewById(R.id.save).performClick();
            started(a);
        }
        // At the counter the ad is awaited (ads still true: the load has not answered yet).
        a.findViewById(R.id.save).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        Splash.ads = false; // the no-fill answer, as Splash's onError leaves it
        TestSupport.advance(500);
        started(a);
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertEquals(1, (int) Splash.increment);
    }

    /** A one-colour GIF, 40 x 40, modified at the given time. */
    private static void gif(File dir, String name, int color, long modified) throws Exception {
        BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), color & 0xffffff);
        File file = new File(dir, name);
        ImageIO.write(image, "gif", file);
        assertTrue(file.setLastModified(modified));
    }

    @Test
    public void myWorkListsTheGifsNewestFirst() throws Exception {
        MyCreation none = Robolectric.buildActivity(MyCreation.class).setup().get();
        assertEquals(View.VISIBLE, none.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.grid).getVisibility());

        File dir = AppInitializer.getSavedDir(none);
        dir.mkdirs();
        gif(dir, "b.gif", Color.RED, 3000000);
        gif(dir, "a.gif", Color.BLUE, 2000000);
        gif(dir, "c.gif", Color.GREEN, 1000000);
        Files.write(new File(dir, "d.png").toPath(), new byte[] {1});
        MyCreation m = Robolectric.buildActivity(MyCreation.class).setup().get();
        TestSupport.advance(0);
        assertEquals(View.GONE, m.findViewById(R.id.empty).getVisibility());
        GridView grid = m.findViewById(R.id.grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(3, grid.getChildCount());
        String[] names = {"b.gif", "a.gif", "c.gif"};
        int[] colors = {Color.RED, Color.BLUE, Color.GREEN};
        for (int i = 0; i < 3; i++) {
            View cell = grid.getChildAt(i);
            assertEquals(names[i], ((TextView) cell.findViewById(R.id.name)).getText().toString());
            Bitmap thumb = ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.thumb)).getDrawable()).getBitmap();
            assertEquals(colors[i], thumb.getPixel(20, 20));
        }
    }
}
