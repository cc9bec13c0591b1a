package com.alvivel.livemotion;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Small helpers for the start screen.
 */
public class MyUtils {
    private MyUtils() {
    }

    /**
     * True when every permission in perms is granted. Otherwise, when context is an Activity, asks
     * for them (request code 1), and returns false.
     */
    public static boolean checkPermission(Context context, String[] perms) {
        boolean allGranted = true;
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        if (allGranted) {
            return true;
        }
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, perms, 1);
        }
        return false;
    }
}
