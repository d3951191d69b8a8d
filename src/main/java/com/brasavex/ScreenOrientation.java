/*
 * Pins an activity to the way the screen currently faces, first storing its previously requested
 * orientation in savedOrientation. Rotation alone is ambiguous, so it is compared with the
 * configuration's portrait or landscape to tell whether the device is naturally landscape, and the
 * rotation is then mapped to a fixed orientation for that case.
 */
package com.brasavex;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public final class ScreenOrientation {
    /**
     * Overwritten on every lockOrientation call, so a second call without restoring stores the
     * locked value and loses the earlier one.
     */
    public static int savedOrientation;

    public static void lockOrientation(Activity activity) {
        savedOrientation = activity.getRequestedOrientation();
        Configuration conf = activity.getResources().getConfiguration();
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int orientation, rotation = display.getRotation();
        // Device whose natural orientation is landscape
        if (((conf.orientation == Configuration.ORIENTATION_LANDSCAPE) && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) || ((conf.orientation == Configuration.ORIENTATION_PORTRAIT) && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))) {
            // Landscape-natural device: rotation 90 maps to reverse portrait and 270 to portrait.
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                // An unknown rotation returns without locking, though savedOrientation has already
                // been replaced.
                default:
                    return;
            }
        } else {
            // Portrait-natural device: rotation 90 maps to landscape and 270 to reverse landscape.
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    return;
            }
        }
        activity.setRequestedOrientation(orientation);
    }
}
