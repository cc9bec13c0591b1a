package com.alvivel.livemotion.controllers;

import android.content.Context;
import android.os.Environment;

import com.alvivel.livemotion.R;

import java.io.File;

/**
 * The app's one-time set-up at the editor's start: the folders the app writes to.
 */
public class AppInitializer {

    public static void init(Context context) {
        getProjectsDir(context).mkdirs();
        getSavedDir(context).mkdirs();
    }

    /** Where the projects' images are kept. */
    public static File getProjectsDir(Context context) {
        return new File(context.getFilesDir(), "projects");
    }

    /** Where the saved animations go: Pictures/<app_name>. */
    public static File getSavedDir(Context context) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.app_name));
    }
}
