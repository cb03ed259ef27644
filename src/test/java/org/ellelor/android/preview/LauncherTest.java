/*
 * Seeds the stores the launcher reads (the "MainActivity" preferences, TouchControls.options and
 * GameSettings.prefs), opens it through Screens.launch, and checks the screen as setup leaves it.
 * Views are found by the start of their text or content description, never by id, so a changed
 * label breaks these tests.
 */
package org.ellelor.android.preview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Job 1, the launcher screen, and job 2, the project page. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Reads each spinner's selected item in a fixed order that the expected lists below follow;
     * the third, "Internal", holds the resolution preset. Spinners carry no text, so these
     * prefixes match content descriptions, and a missing spinner makes find return null and this
     * line throw.
     */
    private static List<Object> selections(View root) {
        List<Object> selected = new ArrayList<>();
        for (String name : new String[]{"GPU", "Touch", "Internal", "FPS", "Game language"}) {
            selected.add(Screens.find(root, Spinner.class, name).getSelectedItem());
        }
        return selected;
    }

    @Test public void opensWithVersionArtAndSavedOptions() {
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("gpu_profile", "ADRENO").putInt("controls", 1).apply();
        // The style saved by the touch controls wins over the launcher's last choice.
        TouchControls.options(app).edit().putInt("style", 0).apply();
        // fps 2 and language 3 are indexes and come back as FRAME_LABELS[2] and LANGUAGES[3]. With
        // no_msaa true the box labelled "MSAA" is expected checked, and fullscreen false leaves
        // "Full screen" unchecked.
        GameSettings.prefs(app).edit().putInt("fps", 2).putInt("language", 3)
                .putString("resolution", "LOW_480").putBoolean("no_msaa", true)
                .putBoolean("fullscreen", false).apply();

        View root = Screens.launch().get().getWindow().getDecorView();

        assertNotNull(Screens.find(root, TextView.class, "V0.1 · Android"));
        assertNotNull(Screens.find(root, ImageView.class, null).getDrawable());
        assertNotNull(Screens.find(root, ImageButton.class, null).getDrawable());
        assertEquals(List.of(GpuProfile.ADRENO, TouchControls.STYLES[0],
                ResolutionPreset.LOW_480, GameOptions.FRAME_LABELS[2], GameOptions.LANGUAGES[3]),
                selections(root));
        assertTrue(Screens.find(root, CheckBox.class, "MSAA").isChecked());
        assertFalse(Screens.find(root, CheckBox.class, "Full screen").isChecked());
        // The s.g stub is what logs under UpdateCheck, so a non-empty log shows the launcher ran
        // the check.
        assertFalse(ShadowLog.getLogsForTag("UpdateCheck").isEmpty());
    }

    @Test public void staleSavedOptionsFallBackToDefaults() {
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("gpu_profile", "mali").apply();
        TouchControls.options(app).edit().putInt("style", 9).apply();
        GameSettings.prefs(app).edit().putInt("fps", 3).putInt("language", -1)
                .putString("resolution", "LOW_360").apply();

        View root = Screens.launch().get().getWindow().getDecorView();

        // Traced: "mali" still gives MALI, style 9 gives STYLES[2], "LOW_360" gives NATIVE, fps 3
        // gives FRAME_LABELS[0] and language -1 gives LANGUAGES[0].
        assertEquals(List.of(GpuProfile.MALI, TouchControls.STYLES[2], ResolutionPreset.NATIVE,
                GameOptions.FRAME_LABELS[0], GameOptions.LANGUAGES[0]), selections(root));
    }

    @Test public void toastShowsOnceTheWindowHasFocus() {
        ActivityController<? extends MainActivity> launcher = Screens.launch();
        // A second without window focus must show nothing, so the toast waits on focus, not on
        // creation.
        Screens.idle(1000);
        assertNull(ShadowToast.getLatestToast());

        launcher.windowFocusChanged(true);
        Screens.idle(1000);
        assertEquals("LORVOLIN.ORG", ShadowToast.getTextOfLatestToast());

        // Once per process: a second launcher shows no second toast.
        Screens.launch().windowFocusChanged(true);
        // Two seconds is past the delay the first toast needed, so a late second toast would be
        // counted.
        Screens.idle(2000);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test public void githubButtonOpensTheProjectPageOrSaysThereIsNoBrowser() {
        MainActivity launcher = Screens.launch().get();
        ImageButton github = Screens.find(launcher.getWindow().getDecorView(), ImageButton.class, null);

        github.performClick();
        Intent view = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://github.com/demo-maker/demo-project"), view.getData());

        // With this on, Robolectric's startActivity throws ActivityNotFoundException for an intent
        // nothing resolves, which drives the launcher into its no-browser message.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        github.performClick();
        assertEquals("No browser is available to open GitHub.", ShadowToast.getTextOfLatestToast());
    }
}
