package com.midefen.apps.xvf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;

public final class preventScreenLock {
    private preventScreenLock() {
    }

    /**
     * Keeps the screen on while the activity shows; without allowRotation the orientation is locked
     * to the current one.
     */
    public static void on(Activity activity, boolean allowRotation) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity.setRequestedOrientation(allowRotation ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }
}
