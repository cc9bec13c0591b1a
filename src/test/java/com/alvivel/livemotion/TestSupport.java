package com.alvivel.livemotion;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.alvivel.livemotion.DataView.DataBaseHelper;
import com.alvivel.livemotion.controllers.Tools_control;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** What the tests share: a fresh state, waiting on the looper, and screenshots. */
public final class TestSupport {
    public static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private TestSupport() {
    }

    /** Robolectric keeps static fields from test to test: put back what the app starts with. */
    public static void reset() throws Exception {
        for (Class<?> singleton : new Class<?>[]{DataBaseHelper.class, Tools_control.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Tools_control.setMaskBitmap(null);
        Splash.res_ads = true;
        Splash.ads = true;
        Splash.counter = 3;
        Splash.increment = 1;
        Splash.adtype = null;
        StartScreenActivity.pickData = null;
    }

    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    /** Installs a gallery that answers ACTION_PICK for image/*, so the image choosers can start. */
    public static void installPicker() {
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "gallery";
        picker.activityInfo.name = "Gallery";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI).setType("image/*"), picker);
    }

    /** Runs the main looper (and lets background tasks finish) until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Lets the main looper's clock run on by ms, running what falls due. */
    public static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** Writes the bitmap as a PNG or JPEG file and returns its file URI. */
    public static Uri photo(Bitmap bitmap, Bitmap.CompressFormat format) throws Exception {
        File file = File.createTempFile("photo", format == Bitmap.CompressFormat.PNG ? ".png" : ".jpg",
                RuntimeEnvironment.getApplication().getCacheDir());
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(format, 95, out);
        out.close();
        return Uri.fromFile(file);
    }

    /** A grey photo with a red square patch of the given size whose top left corner is at (px, py). */
    public static Bitmap patchPhoto(int w, int h, int px, int py, int size) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        new Canvas(bitmap).drawRect(px, py, px + size, py + size, paint(Color.RED));
        return bitmap;
    }

    public static Paint paint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        return paint;
    }

    /**
     * Opens the editor as the app does after a pick on the start screen: the pick's result is
     * kept in StartScreenActivity's static fields and JavaActivity loads it.
     */
    public static JavaActivity openEditor(Uri photo) throws Exception {
        grantStorage();
        StartScreenActivity.pickData = new Intent().setData(photo);
        StartScreenActivity.pickRequestCode = 1;
        StartScreenActivity.pickResultCode = Activity.RESULT_OK;
        JavaActivity activity = Robolectric.buildActivity(JavaActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.projectLoaded);
        return activity;
    }

    /** Sends a one-finger touch to the view at view coordinates (x, y). */
    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The view coordinates of image pixel (x, y) in the editor's image view. */
    public static float[] toView(JavaActivity activity, float x, float y) {
        float[] p = {x, y};
        activity.zoomImage.getImageMatrix().mapPoints(p);
        return p;
    }

    /** A drag from image pixel (x0, y0) to (x1, y1) in the given number of moves. */
    public static void drag(JavaActivity activity, float x0, float y0, float x1, float y1, int moves) {
        View view = activity.zoomImage;
        float[] a = toView(activity, x0, y0);
        float[] b = toView(activity, x1, y1);
        touch(view, MotionEvent.ACTION_DOWN, a[0], a[1]);
        for (int i = 1; i <= moves; i++) {
            touch(view, MotionEvent.ACTION_MOVE, a[0] + (b[0] - a[0]) * i / moves, a[1] + (b[1] - a[1]) * i / moves);
        }
        touch(view, MotionEvent.ACTION_UP, b[0], b[1]);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the editor's button for the tool (1..7) in layscroll; the Tools_control singleton keeps the last tool. */
    public static void selectTool(JavaActivity activity, int tool) {
        ((android.view.ViewGroup) activity.findViewById(R.id.layscroll)).getChildAt(tool - 1).performClick();
    }

    /** The editor on a 200 x 200 photo with a red patch at (60..80, 90..110) and an arrow from its centre 60 px right. */
    public static JavaActivity arrowEditor() throws Exception {
        JavaActivity activity = openEditor(photo(patchPhoto(200, 200, 60, 90, 20), Bitmap.CompressFormat.PNG));
        selectTool(activity, 1);
        drag(activity, 70, 100, 130, 100, 6);
        return activity;
    }

    /** Writes a PNG of the activity's window under target/screens/. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }
}
