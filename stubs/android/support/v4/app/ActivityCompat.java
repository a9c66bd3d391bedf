/*
 * Stand-in for the support library's ActivityCompat (com.android.support is served only as AARs
 * without these members): the called members only, on the framework Activity.
 */
package android.support.v4.app;

import android.app.Activity;

/**
 * Calls the framework directly; ActivityCompat also handles pre-23 releases.
 */
public class ActivityCompat {
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
