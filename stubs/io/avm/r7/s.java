/*
 * Stand-in for the update-check library that Entry calls. Neither the library nor its update
 * service can be had here, so this plain stand-in only logs that the check ran, and finds nothing.
 */
package io.avm.r7;

import android.app.Activity;
import android.util.Log;

public final class s {
    private s() {}

    public static void g(Activity activity) {
        Log.i("UpdateCheck", "Update check for " + activity.getPackageName()
                + ": no update service here, nothing to offer");
    }
}
