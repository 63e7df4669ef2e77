package compat;

import android.app.Activity;

/** Asks for permissions; the activity's onRequestPermissionsResult gets the answer. */
public final class PermissionHelper {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
