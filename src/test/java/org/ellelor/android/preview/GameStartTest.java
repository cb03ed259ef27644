/*
 * Checks the launcher's PLAY path and what GameActivity does when it starts, under Robolectric.
 * importedGame writes one-byte files in the layout a finished import leaves. play presses PLAY and
 * builds the activity from the intent the launcher started. log and last read back lines that the
 * code under test logs under a tag. The tests check the PLAY button's state, the saved preferences
 * and intent extras, the command line logged under SDL, frame-limit changes as the thermal status
 * moves, and whether a probe broadcast reaches the game. The helpers are static and
 * package-private because GameScreenTest builds its game through them.
 */
package org.ellelor.android.preview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Jobs 4, 5, 6, 10 and 11: launcher options, PLAY, game start, thermal cap and probe. */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
    /**
     * The Robolectric application, whose files folder and preferences every test here reads or
     * writes.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** GameData as a finished import leaves it. */
    static void importedGame(Context context, String... more) throws IOException {
        // The three required names are always written; the varargs add more paths relative to
        // GameData, such as the no-MSAA pair under ellelor-graphics.
        File data = new File(context.getFilesDir(), "GameData");
        List<String> files = new ArrayList<>(List.of(".ellelor-import-complete", "default.xex",
                "fifadllzf.xex.dll"));
        files.addAll(List.of(more));
        for (String name : files) {
            File file = new File(data, name);
            // Creates nested parent folders for extra paths; the assertion fails if a folder is
            // neither there nor creatable.
            assertTrue(file.getParentFile().isDirectory() || file.getParentFile().mkdirs());
            // One byte is enough because the tests check only which files exist. Files.write
            // truncates, so calling this again over existing files leaves them one byte long.
            java.nio.file.Files.write(file.toPath(), new byte[]{1});
        }
    }

    /** Presses PLAY on a launcher, then opens what it started, as Android would. */
    static ActivityController<GameActivity> play(MainActivity launcher) {
        // Relies on PLAY starting GameActivity through startActivity, which the shadow records
        // instead of launching.
        Screens.find(launcher.getWindow().getDecorView(), Button.class, "PLAY").performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        // setup() takes the activity through create, start and resume with the launcher's intent,
        // so its extras reach the game as they would on a device.
        return Robolectric.buildActivity(GameActivity.class, started).setup();
    }

    /**
     * ShadowLog keeps every line logged in the current test; the list returned is a snapshot that
     * later logging does not change.
     */
    static List<String> log(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) lines.add(item.msg);
        return lines;
    }

    @Test public void playNeedsACompleteGameData() throws IOException {
        MainActivity launcher = Screens.launch().get();
        Button play = Screens.find(launcher.getWindow().getDecorView(), Button.class, "PLAY");
        // With no GameData the button is disabled, and a click starts nothing.
        assertFalse(play.isEnabled());
        play.performClick();
        assertNull(shadowOf(launcher).getNextStartedActivity());

        // The two game files without the completion marker are no finished import.
        importedGame(app);
        // Removing only the marker leaves the two game files in place.
        assertTrue(new File(app.getFilesDir(), "GameData/.ellelor-import-complete").delete());
        // Even the start_game extra, which presses PLAY by itself, starts nothing here.
        launcher = Screens.launch("start_game").get();
        assertFalse(Screens.find(launcher.getWindow().getDecorView(), Button.class, "PLAY").isEnabled());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test public void playSavesTheOptionsAndStartsTheGame() throws IOException {
        importedGame(app);
        MainActivity launcher = Screens.launch().get();
        View root = launcher.getWindow().getDecorView();
        // Spinners are set by enum ordinal or list index; the extras and preferences below hold
        // the enum name or the same index.
        Screens.find(root, Spinner.class, "GPU").setSelection(GpuProfile.ADRENO.ordinal());
        Screens.find(root, Spinner.class, "Touch").setSelection(0);
        Screens.find(root, Spinner.class, "Internal").setSelection(ResolutionPreset.LOW_540.ordinal());
        Screens.find(root, Spinner.class, "FPS").setSelection(2);
        Screens.find(root, Spinner.class, "Game language").setSelection(4);
        // Full screen is saved at once; the other options when PLAY starts the game.
        Screens.find(root, CheckBox.class, "Full screen").setChecked(false);
        SharedPreferences options = GameSettings.prefs(app);
        assertFalse(options.getBoolean("fullscreen", true));
        // fps is absent until PLAY, so the spinner choices have not been saved yet.
        assertFalse(options.contains("fps"));

        Screens.find(root, Button.class, "PLAY").performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        // The GPU profile and the control choice travel as intent extras, while fps, language and
        // resolution go to preferences.
        assertEquals("ADRENO", started.getStringExtra("gpu_profile"));
        assertEquals(0, started.getIntExtra("controls", -1));
        assertEquals(2, options.getInt("fps", -1));
        assertEquals(4, options.getInt("language", -1));
        assertEquals("LOW_540", options.getString("resolution", null));

        // The start_game extra presses PLAY by itself, with the options just saved.
        launcher = Screens.launch("start_game").get();
        // Nothing is clicked here: the new launcher has already started the game, with ADRENO read
        // back from what PLAY saved.
        started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("ADRENO", started.getStringExtra("gpu_profile"));
    }

    @Test public void msaaOneXNeedsThePreparedProfile() throws IOException {
        importedGame(app);
        MainActivity launcher = Screens.launch().get();
        View root = launcher.getWindow().getDecorView();
        Screens.find(root, CheckBox.class, "MSAA").setChecked(true);
        Screens.find(root, Button.class, "PLAY").performClick();
        // With MSAA checked but no no-MSAA pair, PLAY starts nothing and the launcher shows the
        // missing-files message.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertNotNull(Screens.find(root, TextView.class, "The prepared data0.big/data0.bh pair is missing"));

        importedGame(app, "ellelor-graphics/no-msaa/data0.big", "ellelor-graphics/no-msaa/data0.bh");
        Screens.find(root, Button.class, "PLAY").performClick();
        assertNotNull(shadowOf(launcher).getNextStartedActivity());
        // Once both files exist, PLAY starts the game and saves no_msaa as true.
        assertTrue(GameSettings.prefs(app).getBoolean("no_msaa", false));
    }

    @Test public void gameStartHandsSdlTheCommandLineFromTheSettings() throws IOException {
        importedGame(app, "ellelor-graphics/no-msaa/data0.big", "ellelor-graphics/no-msaa/data0.bh");
        // Preferences are written directly, without going through the launcher's widgets.
        GameSettings.prefs(app).edit().putInt("fps", 1).putInt("language", 3)
                .putString("resolution", "LOW_480").putBoolean("no_msaa", true)
                .putBoolean("fullscreen", false).apply();
        GameActivity game = play(Screens.launch().get()).get();

        // The three libraries load in this order before the command line is logged.
        assertEquals(List.of("loadLibrary c++_shared", "loadLibrary rexruntime",
                "loadLibrary fifastreet"), log("SDL").subList(0, 3));
        String line = log("SDL").get(3);
        String files = app.getFilesDir().getAbsolutePath();
        // Worked values: LOW_480 gives 854 by 480, fps index 1 gives a limit of 20, and full
        // screen off turns letterboxing on.
        for (String argument : new String[]{"--game_data_root " + files + "/GameData",
                "--user_data_root " + files + "/UserData", "--video_mode_width=854",
                "--video_mode_height=480", "--fifa_no_msaa=true", "--present_letterbox=true",
                "--user_language=3", "--mobile_fps_limit=20",
                "--vulkan_require_vertex_pipeline_stores_and_atomics=false"}) {
            // Padding with spaces makes each argument match as a whole token between others, so
            // none of them may come first or last on the line.
            assertTrue(argument, line.contains(" " + argument + " "));
        }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());
        Screens.idle(100);
        // The same settings reach the native side after start: no stretching and a limit of 20.
        assertTrue(log("touchcontrols").containsAll(List.of("setStretch false", "setFrameLimit 20")));
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT,
                game.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test public void thermalStatusCapsTheFrameLimit() throws IOException {
        importedGame(app);
        // fps index 2, which gives 60 when the phone is not hot.
        GameSettings.prefs(app).edit().putInt("fps", 2).apply();
        GameActivity game = play(Screens.launch().get()).get();
        PowerManager power = game.getSystemService(PowerManager.class);
        Screens.idle(100);
        assertEquals("setFrameLimit 60", last(log("touchcontrols"), "setFrameLimit"));

        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE);
        Screens.idle(100);
        // Moderate heat caps 60 to 20 without a toast.
        assertEquals("setFrameLimit 20", last(log("touchcontrols"), "setFrameLimit"));
        assertNull(ShadowToast.getLatestToast());

        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        Screens.idle(100);
        // Severe heat caps the limit to 15 and warns with a toast.
        assertEquals("setFrameLimit 15", last(log("touchcontrols"), "setFrameLimit"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Phone is hot"));

        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_NONE);
        Screens.idle(100);
        // With the status back at NONE, the cap is lifted and the limit returns to 60.
        assertEquals("setFrameLimit 60", last(log("touchcontrols"), "setFrameLimit"));
    }

    /**
     * Returns the last line that begins with prefix, or null if none does, so the latest of
     * several changes is the one checked.
     */
    static String last(List<String> lines, String prefix) {
        String found = null;
        for (String line : lines) if (line.startsWith(prefix)) found = line;
        return found;
    }

    @Test public void probeReachesTheGameOnlyInADebuggableBuild() throws IOException {
        importedGame(app);
        Intent probe = new Intent("org.ellelor.android.publicrelease.PERFORMANCE_PROBE")
                .putExtra("code", 7);
        ActivityController<GameActivity> release = play(Screens.launch().get());
        app.sendBroadcast(probe);
        Screens.idle(100);
        // In a non-debuggable app the broadcast never becomes a requestProbe line.
        assertNull(last(log("touchcontrols"), "requestProbe"));
        // The first game is torn down, so only the second one can receive the next broadcast.
        release.pause().stop().destroy();

        // The debuggable flag on the shared application info and the DUMP permission are both in
        // place before the second game starts; the code 7 extra then comes back as requestProbe 7.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.DUMP");
        play(Screens.launch().get());
        app.sendBroadcast(probe);
        Screens.idle(100);
        assertEquals("requestProbe 7", last(log("touchcontrols"), "requestProbe"));
    }
}
