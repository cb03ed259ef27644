/*
 * Opens the activity the manifest names for the launcher intent and searches the view tree for
 * widgets by their visible labels. Tests call launch first, then idle to run delayed main-thread
 * work, then find on the decor view.
 */
package org.ellelor.android.preview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Test helpers: start the launcher as Android does, and find views as a player sees them. */
final class Screens {
    private Screens() {}

    /** Resolves the manifest's launcher intent, as the home screen does, and opens that activity. */
    static ActivityController<? extends MainActivity> launch(String... trueExtras) {
        // Limited to this app's package; if the manifest declares no launcher activity,
        // resolveActivity gives null and the next step throws.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo;
        // Setting the resolved class makes the intent explicit, so the activity receives this same
        // intent with any extras.
        intent.setClassName(info.packageName, info.name);
        for (String extra : trueExtras) intent.putExtra(extra, true);
        try {
            // setup takes the activity through create, start and resume; asSubclass throws if the
            // launcher activity is not a MainActivity.
            return Robolectric.buildActivity(
                    Class.forName(info.name).asSubclass(MainActivity.class), intent).setup();
        } catch (ClassNotFoundException error) {
            throw new AssertionError(error);
        }
    }

    static void idle(long millis) {
        // Advances the paused main looper's clock by millis, running every task posted to fall due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The first view of the type whose text or content description starts with prefix. */
    static <T extends View> T find(View root, Class<T> type, String prefix) {
        // Appending "" turns the CharSequence into a String; views that are not TextViews get "".
        String text = root instanceof TextView ? ((TextView) root).getText() + "" : "";
        if (type.isInstance(root) && (prefix == null || text.startsWith(prefix)
                || String.valueOf(root.getContentDescription()).startsWith(prefix))) {
            return type.cast(root);
        }
        // Depth-first, the root before its children, so the first match in child order wins.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, prefix);
                if (found != null) return found;
            }
        }
        return null;
    }
}
