package com.alvivel.livemotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.media.ExifInterface;
import android.view.View;

import com.alvivel.livemotion.controllers.AppInitializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Issue 5: a photo becomes a project, kept in the database and opened again. */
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
        ExifInterface exif = new ExifInterface(uri.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        JavaActivity activity = TestSupport.openEditor(uri);

        assertEquals(1100, activity.projecto.getBitmap().getWidth());
        assertEquals(1200, activity.projecto.getBitmap().getHeight());
        File image = new File(activity.projecto.getImagePath());
        assertEquals(AppInitializer.getProjectsDir(activity), image.getParentFile());
        assertTrue(image.isFile());
        assertNotNull(activity.dbHelper.getProject(activity.projecto.getId()));
        long stored = activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getLong("idUltimoProjeto", -1);
        assertEquals(activity.projecto.getId(), stored);
        assertTrue(activity.findViewById(R.id.sp_ext).getVisibility() != View.VISIBLE);
    }
}
