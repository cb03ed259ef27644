/*
 * Drives a running game screen through Robolectric and checks what the touch layer reports to the
 * native side, read back as lines logged under the touchcontrols tag. Each test starts from
 * imported game data and a GameActivity opened by pressing PLAY. It finds views by type and
 * description, taps or drags them with synthetic motion events, and compares the new log lines
 * with the expected input and setting messages. The mark field lets each step look only at lines
 * logged since the last clearSent, so earlier output never leaks into a step's expectations. The
 * gear button's popup and the dialogs it opens are fetched again each time, through the shadow
 * application and ShadowDialog.
 */
package org.ellelor.android.preview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Jobs 7, 8 and 9: the touch gamepad, the gear menu and the control settings. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    /**
     * The Robolectric application context, passed to the GameStartTest helpers that write game
     * files, and used to read the saved preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<GameActivity> controller;
    private GameActivity game;
    /** How much of the native stand-in's log came before the step under test. */
    private int mark;

    /**
     * The finished-import files must exist before the launcher is built, because GameStartTest
     * shows that PLAY stays disabled without them; the controller is kept so tests can pause, stop
     * and destroy the activity later.
     */
    @Before public void startGame() throws Exception {
        GameStartTest.importedGame(app);
        controller = GameStartTest.play(Screens.launch().get());
        game = controller.get();
        Screens.idle(100);
    }

    private View screen() { return game.getWindow().getDecorView(); }

    /**
     * With no arguments this returns the TouchControls view; the static overload below sends a
     * motion event instead.
     */
    private TouchControls touch() { return Screens.find(screen(), TouchControls.class, null); }

    private View control(String description) {
        return Screens.find(touch(), View.class, description);
    }

    /**
     * Event time and down time are the same instant, and the coordinates are relative to the view,
     * because the event is dispatched straight to it rather than through the window.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Dispatch is synchronous, so the event can go back to the pool as soon as the call
        // returns.
        event.recycle();
    }

    /**
     * Presses and releases at (5, 5), which lands inside any control at least six pixels wide and
     * tall.
     */
    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        touch(view, MotionEvent.ACTION_UP, 5, 5);
    }

    /** The native stand-in's log from now on. */
    private List<String> sent() {
        // The log helper returns a fresh copy of every touchcontrols line so far, so the slice
        // from mark is taken again on each call.
        List<String> lines = GameStartTest.log("touchcontrols");
        return lines.subList(mark, lines.size());
    }

    /**
     * Moves the mark to the current end of the log; later sent() calls return only what comes
     * after it.
     */
    private void clearSent() { mark = GameStartTest.log("touchcontrols").size(); }

    private ViewGroup gearMenu() {
        // Each call presses the gear button again, so the content view returned belongs to the
        // newly shown popup, not a stale one.
        Screens.find(screen(), ImageButton.class, "Game options").performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return (ViewGroup) popup.getContentView();
    }

    private AlertDialog menuDialog(String item) {
        // Picks a menu item and returns whatever dialog was shown last, so the item must open a
        // dialog.
        Screens.find(gearMenu(), TextView.class, item).performClick();
        Screens.idle(100);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Screens.idle(100);
    }

    @Test public void gamepadSendsButtonsTriggersAndSticks() {
        // The activity connects once on start, before any clearSent.
        assertTrue(sent().contains("connect"));
        assertEquals("", Screens.find(touch(), TextView.class, "").getText().toString());
        clearSent();
        tap(control("A · A"));
        tap(control("LT · LT"));
        // A digital button sends down then up under its index. A trigger sends its axis at 1.000
        // while held and -1.000 on release, not 0.
        assertEquals(List.of("button 0 down", "button 0 up", "axis 4 1.000", "axis 4 -1.000"), sent());

        View stick = control("Movement analog stick");
        // The stick's travel radius is taken as a third of its width, and every point below is a
        // fraction of that radius.
        float centre = stick.getWidth() / 2f, radius = stick.getWidth() * .33f;
        clearSent();
        // A tenth of the radius off centre still reads 0.000 on both axes.
        touch(stick, MotionEvent.ACTION_DOWN, centre + radius * .1f, centre);
        // Twice the radius away clamps axis 0 to 1.000 rather than 2.000.
        touch(stick, MotionEvent.ACTION_MOVE, centre + radius * 2, centre);
        // Upward is negative, and 0.56 of the radius reads -0.500, so the reported value is not
        // the raw fraction of the radius.
        touch(stick, MotionEvent.ACTION_MOVE, centre, centre - radius * .56f);
        assertEquals(List.of("axis 0 0.000", "axis 1 0.000", "axis 0 1.000", "axis 1 0.000",
                "axis 0 0.000", "axis 1 -0.500"), sent());

        // Pausing releases what is held; leaving the screen releases and disconnects.
        touch(control("B · B"), MotionEvent.ACTION_DOWN, 5, 5);
        // Cleared after the B press, so only what the lifecycle call sends is checked.
        clearSent();
        controller.pause();
        // Pause lets go of the held B and recentres the left stick.
        assertTrue(sent().containsAll(List.of("button 1 up", "axis 0 0.000", "axis 1 0.000")));
        clearSent();
        controller.stop().destroy();
        assertEquals("disconnect", sent().get(sent().size() - 1));
        // B's release is sent again on leaving, even though pause already released it.
        assertTrue(sent().contains("button 1 up"));
    }

    @Test public void gearMenuSwitchesStyleAndHidesTheControls() {
        CheckBox hide = Screens.find(gearMenu(), CheckBox.class, "Hide touch controls");
        clearSent();
        // Hiding disconnects the gamepad as well as hiding its views.
        hide.setChecked(true);
        assertTrue(sent().contains("disconnect"));
        assertEquals(View.GONE, control("A · A").getVisibility());

        // Each style entry in the popup is labelled with its STYLES name; choosing one rebuilds
        // the controls and saves the index under style.
        Screens.find(gearMenu(), TextView.class, TouchControls.STYLES[0]).performClick();
        Screens.idle(100);
        assertEquals(0, touch().getStyle());
        assertEquals(0, TouchControls.options(app).getInt("style", -1));
        // A manual hide survives the change of style.
        assertTrue(touch().isManuallyHidden());
        // Style 0 has no LT control at all.
        assertNull(control("LT"));

        clearSent();
        Screens.find(gearMenu(), CheckBox.class, "Hide touch controls").setChecked(false);
        Screens.idle(100);
        // Unhiding connects again.
        assertTrue(sent().contains("connect"));
        clearSent();
        tap(control("START · Start"));
        // In this style START is button 6.
        assertEquals(List.of("button 6 down", "button 6 up"), sent());

        // The third style lays out the action buttons; SPRINT is the right trigger.
        Screens.find(gearMenu(), TextView.class, TouchControls.STYLES[2]).performClick();
        Screens.idle(100);
        assertEquals(2, touch().getStyle());
        clearSent();
        tap(control("PASS"));
        tap(control("SPRINT"));
        // PASS is button 0, the same index as A. SPRINT drives axis 5 with the same 1.000 and
        // -1.000 that LT sends on axis 4.
        assertEquals(List.of("button 0 down", "button 0 up", "axis 5 1.000", "axis 5 -1.000"), sent());
    }

    @Test public void performanceAndDisplayApplyAtOnceOrAtTheNextLaunch() {
        // Set before the dialog opens, so the frame limit the dialog applies is already capped.
        shadowOf(game.getSystemService(PowerManager.class))
                .setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE);
        AlertDialog dialog = menuDialog("Performance and display");
        View form = dialog.getWindow().getDecorView();
        clearSent();
        Screens.find(form, Spinner.class, "FPS limit").setSelection(2);
        Screens.idle(100);
        assertEquals(2, GameSettings.prefs(app).getInt("fps", -1));
        // In GameStartTest option 2 means 60 frames per second, but under moderate heat the limit
        // sent is 20.
        assertEquals("setFrameLimit 20", GameStartTest.last(sent(), "setFrameLimit"));

        Screens.find(form, CheckBox.class, "Full screen").setChecked(false);
        // Turning full screen off takes effect at once: the native side stops stretching and the
        // window drops to the default cutout mode.
        assertTrue(sent().contains("setStretch false"));
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT,
                game.getWindow().getAttributes().layoutInDisplayCutoutMode);

        Screens.find(form, Spinner.class, "Internal resolution").setSelection(
                ResolutionPreset.LOW_540.ordinal());
        Screens.idle(100);
        // The resolution is stored under its enum name.
        assertEquals("LOW_540", GameSettings.prefs(app).getString("resolution", null));

        CheckBox msaa = Screens.find(form, CheckBox.class, "MSAA 1x");
        msaa.setChecked(true);
        // Without the no-MSAA files in GameData, the box unchecks itself, the preference stays
        // false and a toast explains why.
        assertFalse(msaa.isChecked());
        assertFalse(GameSettings.prefs(app).getBoolean("no_msaa", true));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The prepared no-MSAA profile is missing"));
    }

    @Test public void controlSettingsAndEditMode() {
        AlertDialog settings = menuDialog("SETTINGS");
        View form = settings.getWindow().getDecorView();
        // Each box applies as soon as it changes, before the dialog is closed.
        Screens.find(form, CheckBox.class, "Show D-pad").setChecked(true);
        Screens.find(form, CheckBox.class, "Show advanced").setChecked(true);
        Screens.find(form, CheckBox.class, "Show right stick").setChecked(false);
        assertNotNull(control("↑ · Up"));
        assertNotNull(control("L3 · Left stick"));
        assertNull(control("Skill move analog stick"));

        // In this dialog the positive button enters edit mode rather than just closing.
        press(settings, DialogInterface.BUTTON_POSITIVE);
        assertTrue(touch().isEditing());
        View a = control("A · A");
        clearSent();
        touch(a, MotionEvent.ACTION_DOWN, 5, 5);
        // Dragged 100 px left and 50 px up from the press point; in edit mode nothing reaches the
        // native side.
        touch(a, MotionEvent.ACTION_MOVE, -95, -45);
        touch(a, MotionEvent.ACTION_UP, -95, -45);
        assertEquals(List.of(), sent());
        float x = TouchControls.options(app).getFloat("x_1_button0", -1);
        float y = TouchControls.options(app).getFloat("y_1_button0", -1);
        // Positions are saved as fractions of the free space, not as pixels. A control left at X
        // in a layout whose free width is maxX stores X / maxX, so its place survives a change of
        // size.
        int maxX = touch().getWidth() - a.getWidth(), maxY = touch().getHeight() - a.getHeight();
        assertEquals(a.getX() / maxX, x, 1e-4);
        assertEquals(a.getY() / maxY, y, 1e-4);

        // A tap opens its Size and Opacity sliders; DONE rebuilds it with them.
        tap(a);
        AlertDialog sliders = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar size = Screens.find(sliders.getWindow().getDecorView(), SeekBar.class, "Size");
        KeyEvent right = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Each right-arrow key steps the Size bar. After twenty steps the saved size for A is 180,
        // up from the default of 100 that the test reads back.
        for (int i = 0; i < 20; i++) size.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, right);
        assertEquals(180, TouchControls.options(app).getInt("size_1_button0", 100));
        int before = a.getLayoutParams().width;
        // DONE rebuilds A from the saved size, so its new width is larger.
        press(sliders, DialogInterface.BUTTON_POSITIVE);
        assertTrue(control("A · A").getLayoutParams().width > before);

        // SAVE leaves edit mode; the moved control keeps its place on the next layout.
        AlertDialog save = menuDialog("SETTINGS");
        // While editing, the settings dialog's positive button reads SAVE.
        assertEquals("SAVE", save.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(save, DialogInterface.BUTTON_POSITIVE);
        assertFalse(touch().isEditing());
        View moved = control("A · A");
        // After edit mode ends, the stored fraction times the new free width gives A's x to within
        // a pixel.
        assertEquals(x * (touch().getWidth() - moved.getWidth()), moved.getX(), 1);

        // The neutral button resets: every touch option is removed and the D-pad goes back to
        // hidden.
        press(menuDialog("SETTINGS"), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(TouchControls.options(app).getAll().isEmpty());
        assertNull(control("↑ · Up"));
    }
}
