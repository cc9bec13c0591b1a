/*
 * Tests that a photo becomes a project, is stored and is found again. Photos are made by
 * TestSupport and opened in the editor; the checks read the project's bitmap, its image file in
 * the projects directory, its database row and the "idUltimoProjeto" preference. Building
 * JavaActivity again with no intent and pickData cleared shows which project it reopens: the last
 * one, the first one when the stored id is stale, or none when its image file is gone. Shared
 * images arrive through ACTION_SEND. Permission grants come back with request code 2, and the
 * picker is started with request code 1.
 */
package com.alvivel.livemotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.media.ExifInterface;
import android.view.View;

import com.alvivel.livemotion.controllers.AppInitializer;
import com.alvivel.livemotion.controllers.Tools_control;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** A photo becomes a project, kept in the database and opened again. */
@RunWith(RobolectricTestRunner.class)
public class ProjectTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void pickedPhotoBecomesAProject() throws Exception {
        // 2400 x 2200 is over twice the 1080 cap on both sides: decoded at half size, then
        // turned by its EXIF orientation (90 degrees).
        Uri uri = TestSupport.photo(TestSupport.patchPhoto(2400, 2200, 100, 100, 200), Bitmap.CompressFormat.JPEG);
        // The EXIF tag is written into the JPEG file itself, which works only because the URI is a
        // file path.
        ExifInterface exif = new ExifInterface(uri.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        JavaActivity activity = TestSupport.openEditor(uri);

        // Half of 2400 x 2200 is 1200 x 1100; turning it 90 degrees swaps the sides to 1100 wide
        // and 1200 high.
        assertEquals(1100, activity.projecto.getBitmap().getWidth());
        assertEquals(1200, activity.projecto.getBitmap().getHeight());
        File image = new File(activity.projecto.getImagePath());
        assertEquals(AppInitializer.getProjectsDir(activity), image.getParentFile());
        assertTrue(image.isFile());
        assertNotNull(activity.dbHelper.getProject(activity.projecto.getId()));
        // The preference must hold the id of the project just opened.
        long stored = activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getLong("idUltimoProjeto", -1);
        assertEquals(activity.projecto.getId(), stored);
        assertTrue(activity.findViewById(R.id.sp_ext).getVisibility() != View.VISIBLE);
    }

    @Test
    public void reopensTheLastProjectWithItsPointsAndMask() throws Exception {
        JavaActivity first = TestSupport.openEditor(photo(300, 200));
        long id = first.projecto.getId();
        // A drag from (100, 100) to (140, 100) adds one motion point whose destination x is 140.
        TestSupport.drag(first, 100, 100, 140, 100, 3);
        Bitmap mask = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        mask.eraseColor(Color.RED);
        Tools_control.setMaskBitmap(mask);
        first.saveEditedBitmap(mask);
        // Saving the mask is awaited until the database row has it, so the reopen below does not
        // race the write.
        TestSupport.waitFor(() -> first.dbHelper.getProject(id).getMaskBitmap() != null);
        // Clearing the in-memory mask and pickData means the new activity can get the points and
        // mask only by loading the stored project.
        Tools_control.setMaskBitmap(null);
        StartScreenActivity.pickData = null;

        JavaActivity again = Robolectric.buildActivity(JavaActivity.class).setup().get();

        assertEquals(id, again.projecto.getId());
        assertEquals(1, again.projecto.getPoints().size());
        assertEquals(140f, again.projecto.getPoints().get(0).getDestX(), 1f);
        assertEquals(300, Tools_control.getMaskBitmap().getWidth());
        assertEquals(Color.RED, Tools_control.getMaskBitmap().getPixel(150, 100));
    }

    @Test
    public void aStaleIdFallsBackToTheFirstProject() throws Exception {
        JavaActivity activity = TestSupport.openEditor(photo(100, 100));
        long first = activity.projecto.getId();
        // Request code 1 with a picked photo opens a second project, so the database now holds
        // two.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(photo(120, 100)));
        assertTrue(activity.projecto.getId() != first);
        // An id the test expects no project to have; commit() writes it before the next activity
        // reads it.
        prefs(activity).edit().putLong("idUltimoProjeto", 999).commit();
        StartScreenActivity.pickData = null;

        JavaActivity again = Robolectric.buildActivity(JavaActivity.class).setup().get();

        assertEquals(first, again.projecto.getId());
        // After falling back, the preference is rewritten with the first project's id.
        assertEquals(first, prefs(again).getLong("idUltimoProjeto", -1));
    }

    @Test
    public void aProjectWhosePhotoIsGoneIsDeleted() throws Exception {
        JavaActivity activity = TestSupport.openEditor(photo(100, 100));
        long id = activity.projecto.getId();
        // delete() returning true proves the file existed before the reopen.
        assertTrue(new File(activity.projecto.getImagePath()).delete());
        StartScreenActivity.pickData = null;

        JavaActivity again = Robolectric.buildActivity(JavaActivity.class).setup().get();

        assertFalse(again.projectLoaded);
        // A project whose image is missing is removed from the database, not only skipped.
        assertNull(again.dbHelper.getProject(id));
    }

    @Test
    public void aSharedImageOpensAsANewProject() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, photo(160, 90));

        JavaActivity activity = Robolectric.buildActivity(JavaActivity.class, send).setup().get();

        assertTrue(activity.projectLoaded);
        // 160 is below the size cap, so the shared image keeps its width.
        assertEquals(160, activity.projecto.getBitmap().getWidth());
        assertNotNull(activity.dbHelper.getFirstProject());
    }

    @Test
    public void anUnreadableImageShowsTheFailureAndOpensNothing() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File("/nonexistent/photo.png")));

        JavaActivity activity = Robolectric.buildActivity(JavaActivity.class, send).setup().get();

        assertEquals(activity.getString(R.string.load_image_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.projectLoaded);
        // A failed load must leave no project in the database.
        assertNull(activity.dbHelper.getFirstProject());
    }

    @Test
    public void grantingThePermissionsLoadsTheProjectOrOpensThePicker() throws Exception {
        long id = TestSupport.openEditor(photo(100, 100)).projecto.getId();
        Application app = RuntimeEnvironment.getApplication();
        // With storage denied, the reopened editor cannot load the project and must ask for the
        // permissions first.
        shadowOf(app).denyPermissions(TestSupport.STORAGE);
        TestSupport.installPicker();

        JavaActivity activity = Robolectric.buildActivity(JavaActivity.class).setup().get();
        assertFalse(activity.projectLoaded);
        // The permission request uses request code 2, the same code grant() answers.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        grant(activity);
        assertEquals(id, activity.projecto.getId());

        // From the gallery button of an editor whose permissions were taken back meanwhile.
        activity = Robolectric.buildActivity(JavaActivity.class).setup().get();
        // The permissions are taken back after this activity started with them granted.
        shadowOf(app).denyPermissions(TestSupport.STORAGE);
        activity.findViewById(R.id.chooseimg).performClick();
        // Robolectric records the permission request as an activity started for result, here with
        // code 2.
        assertEquals(2, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        grant(activity);
        // Once granted, the gallery button goes on to a chooser with request code 1 wrapping an
        // ACTION_PICK for any image type.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        Intent inner = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, inner.getAction());
        assertEquals("image/*", inner.getType());
    }

    private static void grant(JavaActivity activity) {
        TestSupport.grantStorage();
        // Delivers the result the system would send for request code 2, with every permission
        // granted.
        activity.onRequestPermissionsResult(2, TestSupport.STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    }

    private static Uri photo(int w, int h) throws Exception {
        // PNG is lossless, so the pixels read back match the bitmap.
        return TestSupport.photo(TestSupport.patchPhoto(w, h, 10, 10, 20), Bitmap.CompressFormat.PNG);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }
}
