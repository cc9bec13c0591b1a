package com.alvivel.livemotion.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.media.ExifInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.alvivel.livemotion.JavaActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers of the editor: permissions, image decoding and the projects folder.
 */
public class Utils {

    /**
     * Runs the callback at once when every permission is granted; otherwise asks for them, first
     * explaining why in a dialog where the system says a rationale is due. The answer arrives in
     * the activity's onRequestPermissionsResult.
     */
    public static void checkPermissions(final Activity activity, final String[] permissions, String title, String text,
                                        final int requestCode, JavaActivity.PermissionCallback callback) {
        boolean granted = true;
        boolean rationale = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                rationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        if (granted) {
            callback.onPermissionGranted();
        } else if (rationale) {
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(text)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity, permissions, requestCode);
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    /** The largest power of two that keeps both sides at or above the requested size. */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /** The image's EXIF orientation in degrees: 0, 90, 180 or 270. */
    public static int getRotation(Uri uri, Context context) throws IOException {
        InputStream input = context.getContentResolver().openInputStream(uri);
        try {
            return new ExifInterface(input).getRotationDegrees();
        } finally {
            input.close();
        }
    }

    /** Writes the bitmap as PNG into the projects folder and returns its absolute path. */
    public static String saveBitmap(Context context, Bitmap bitmap, String name) throws IOException {
        File dir = AppInitializer.getProjectsDir(context);
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return file.getAbsolutePath();
    }
}
