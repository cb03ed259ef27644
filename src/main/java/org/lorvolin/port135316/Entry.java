/*
 * Calls s.g, logs and carries on if it throws a RuntimeException, then shows a long toast once the
 * activity window has focus.
 */
package org.lorvolin.port135316;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import io.avm.r7.s;

public final class Entry {
    /**
     * Static, so across all activities in the process the toast is shown at most once.
     */
    private static boolean shown;

    public static void show(final Activity activity) {
        try {
            s.g(activity);
        } catch (RuntimeException e) {
            Log.w("AV-PORT-135316", "Update check unavailable", e);
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        // The first try runs after 700 ms, with up to 20 more at 250 ms intervals, so it gives up
        // after about 5.7 s (700 + 20 × 250). If it gives up, shown stays false and a later call
        // can try again.
        handler.postDelayed(new Runnable() {
            private int attempts;
            @Override public void run() {
                if (shown || activity.isFinishing() || activity.isDestroyed()) return;
                if (!activity.hasWindowFocus()) {
                    // Retry until the activity window has focus.
                    if (attempts++ < 20) handler.postDelayed(this, 250);
                    return;
                }
                Toast.makeText(activity, "LORVOLIN.ORG", Toast.LENGTH_LONG).show();
                shown = true;
                Log.i("AV-PORT-135316", "ready");
            }
        }, 700);
    }
}
