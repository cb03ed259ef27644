/*
 * Static helpers shared by the game activity: the game-options preference store, a check for the
 * no-MSAA overlay files, and window setup for full screen and refresh rate. fullscreen rereads the
 * preference on each call, so it can be called again after any change.
 */
package org.ellelor.android.preview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.io.File;

public final class GameSettings {
    private GameSettings() {}

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("game-options", Context.MODE_PRIVATE);
    }

    /** True only if the prepared no-MSAA overlay files exist and are readable. */
    public static boolean graphicsProfileReady(Context context) {
        // Both data files must be non-empty, readable regular files inside the no-msaa folder
        // under GameData; any failure returns false at once.
        File profile = new File(new File(context.getFilesDir(), "GameData"),
                "ellelor-graphics/no-msaa");
        for (String name : new String[]{"data0.big", "data0.bh"}) {
            File file = new File(profile, name);
            if (!file.isFile() || !file.canRead() || file.length() == 0) return false;
        }
        return true;
    }

    public static void fullscreen(Activity activity) {
        SharedPreferences prefs = prefs(activity);
        boolean full = prefs.getBoolean("fullscreen", true);
        // From Android P, full screen lets content extend into short-edge display cutouts;
        // otherwise the default cutout mode is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            params.layoutInDisplayCutoutMode = !full
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(params);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // When full, content draws behind the system bars and the bars are hidden, and a swipe
            // shows them only briefly.
            activity.getWindow().setDecorFitsSystemWindows(!full);
            WindowInsetsController controller = activity.getWindow().getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                if (full) controller.hide(WindowInsets.Type.systemBars());
                else controller.show(WindowInsets.Type.systemBars());
            }
        } else {
            // Before Android R, legacy immersive-sticky flags are used; 0 clears them all, which
            // shows the bars again.
            activity.getWindow().getDecorView().setSystemUiVisibility(full
                    ? (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN) : 0);
        }
    }

    public static void displayPower(Activity activity) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // Asks for a 60 Hz display refresh rate; the system treats this as a preference, not a
        // guarantee.
        params.preferredRefreshRate = 60f;
        activity.getWindow().setAttributes(params);
    }
}
