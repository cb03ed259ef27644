/*
 * Runs the native game inside an SDL activity and adds an on-screen touch-control layer, a
 * floating options button, and dialogs that write to two preference stores. onCreate sets an
 * environment variable before super.onCreate, builds the controls and button, loads the
 * touch-control native library, and then posts applyLimit. applyLimit combines the saved frame
 * limit with the current thermal status and pushes the result to native code. Dialog settings
 * either take effect at once, through native calls or by rebuilding the controls, or are read back
 * by getArguments as launch flags for the next start. Debuggable builds also accept a broadcast
 * that forwards a code to native probing.
 */
package org.ellelor.android.preview;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.system.ErrnoException;
import android.system.Os;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.libsdl.app.SDLActivity;

public final class GameActivity extends SDLActivity {
    /**
     * Main-thread handler shared by the thermal listener, the FPS spinner and onDestroy, so every
     * frame-limit update runs on the UI thread and all of them can be cancelled together.
     */
    private final Handler thermalHandler = new Handler(Looper.getMainLooper());
    /**
     * Replaced on each setControls call; stays null if mLayout was null in onCreate, which is why
     * onPause checks it.
     */
    private TouchControls touch;
    private PowerManager power;
    /**
     * Last status reported by PowerManager. Below Android Q it stays 0, which thermalLimit treats
     * as no cap.
     */
    private int thermalStatus;
    /**
     * Reads the saved FPS index, maps it to frames per second, caps it by thermal status and hands
     * it to native code. Example: saved index 2 gives 60, and at severe status thermalLimit cuts
     * it to 15.
     */
    private final Runnable applyLimit = new Runnable() {
        @Override
        public void run() {
            SharedPreferences prefs = GameSettings.prefs(GameActivity.this);
            int fps = GameOptions.thermalLimit(GameOptions.frameLimit(
                    prefs.getInt("fps", 0)), thermalStatus);
            // A false return means native code did not take the value, so the task reposts itself
            // every 500 ms until it is accepted.
            if (!setFrameLimit(fps))
                thermalHandler.postDelayed(this, 500);
        }
    };

    /**
     * Kept in a field so onDestroy can remove the same listener instance it added.
     */
    private PowerManager.OnThermalStatusChangedListener thermal;
    /**
     * Created only in debuggable builds; onDestroy unregisters it only when it is non-null.
     */
    private BroadcastReceiver probeReceiver;

    /**
     * Ignores the requested size, resizability and hint and always locks to sensor-driven
     * landscape.
     */
    @Override
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    protected void onCreate(Bundle state) {
        // Set with overwrite enabled before super.onCreate, so the variable is already in the
        // process environment when the base activity starts. A failure becomes an unchecked
        // exception, so the activity does not start without it.
        try {
            Os.setenv("REX_NATIVE_LIBC_HOOKS", "1", true);
        } catch (ErrnoException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate(state);
        GameSettings.fullscreen(this);
        GameSettings.displayPower(this);
        // mLayout comes from SDLActivity; when it is null, neither the controls nor the options
        // button are created.
        if (mLayout != null) {
            // The intent extra picks the initial control style, defaulting to 1.
            int controls = getIntent().getIntExtra("controls", 1);
            setControls(controls);
            final ImageButton options = new ImageButton(this);
            options.setImageResource(android.R.drawable.ic_menu_preferences);
            options.setImageTintList(ColorStateList.valueOf(0xFFEAEDE7));
            options.setContentDescription("Game options and controls");
            GradientDrawable round = new GradientDrawable();
            round.setShape(GradientDrawable.OVAL);
            round.setColor(0x55202523);
            options.setBackground(round);
            // A 48 dp square with 14 dp padding on each side leaves a 20 dp icon area (48 - 2 ×
            // 14).
            int size = dp(48);
            int pad = dp(14);
            options.setPadding(pad, pad, pad, pad);
            RelativeLayout.LayoutParams optionsParams = new RelativeLayout.LayoutParams(
                    size, size);
            optionsParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            optionsParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // Added after the touch view so it sits above it. Later style changes call
            // bringToFront because a fresh touch view would otherwise cover it.
            mLayout.addView(options, optionsParams);
            options.setOnClickListener(v -> showOptions(options));
        }
        System.loadLibrary("touchcontrols");
        // Applies the saved full-screen choice (default true) to native stretching right after the
        // touch-control library is loaded.
        setStretch(GameSettings.prefs(this).getBoolean("fullscreen", true));
        // The probe receiver exists only in debuggable builds. Only senders holding the DUMP
        // permission can reach it, and a missing "code" extra is sent as 0.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            probeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    requestProbe(i.getIntExtra("code", 0));
                }
            };
            IntentFilter filter = new IntentFilter(
                    "org.ellelor.android.publicrelease.PERFORMANCE_PROBE");
            // On Android 13 and later the exported flag is passed explicitly when registering.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(probeReceiver, filter, "android.permission.DUMP", null,
                        Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(probeReceiver, filter,
                        "android.permission.DUMP", null);
            }
        }
        // The thermal status API exists from Android Q. Each change cancels any pending applyLimit
        // and posts a fresh one, so at most one is queued, and severe or worse also shows a
        // warning toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            power = (PowerManager) getSystemService(POWER_SERVICE);
            thermal = status -> {
                thermalStatus = status;
                thermalHandler.removeCallbacks(applyLimit);
                thermalHandler.post(applyLimit);
                if (status >= PowerManager.THERMAL_STATUS_SEVERE)
                    Toast.makeText(this,
                            "Phone is hot: the FPS limit is reduced. You can pause to let it cool down.",
                            Toast.LENGTH_LONG).show();
            };
            power.addThermalStatusListener(thermal);
            // Reads the current status after registering, so the first applyLimit already uses it
            // even if no change event arrives.
            thermalStatus = power.getCurrentThermalStatus();
        }
        // Posted on every API level; below Q it applies the saved limit without a thermal cap.
        thermalHandler.post(applyLimit);
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(48) = round(132.0) = 132.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void showOptions(ImageButton anchor) {
        // Releases held touches so no control stays pressed while the focusable popup takes input.
        touch.releaseAll();
        LinearLayout menu = new LinearLayout(this);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setPadding(0, dp(4), 0, dp(4));
        // 296 dp, but never wider than the screen minus 24 dp. Example at density 3 on a 1080 px
        // wide screen: min(888, 1080 - 72) = 888.
        int width = Math.min(dp(296), getResources().getDisplayMetrics().widthPixels - dp(24));
        // Focusable, so the popup takes touches; together with setOutsideTouchable, a tap outside
        // dismisses it.
        PopupWindow popup = new PopupWindow(menu, width,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(0xFF252A28);
        surface.setCornerRadius(dp(10));
        popup.setBackgroundDrawable(surface);
        popup.setElevation(dp(8));
        popup.setOutsideTouchable(true);
        for (int i = 0; i < TouchControls.STYLES.length; i++) {
            // Copies the loop index into a local so each lambda captures its own style number.
            int style = i;
            option(menu, popup, TouchControls.STYLES[i], () -> {
                setControls(style);
                anchor.bringToFront();
            });
        }
        option(menu, popup, "Performance and display", this::showGameSettings);
        option(menu, popup, "SETTINGS", this::showControlSettings);
        CheckBox hideControls = new CheckBox(this);
        hideControls.setText("Hide touch controls");
        hideControls.setTextSize(14f);
        hideControls.setTextColor(0xFFEAEDE7);
        hideControls.setPadding(dp(12), 0, dp(12), 0);
        hideControls.setMinHeight(dp(48));
        // Shows the current manual-hidden flag; toggling it applies the change and closes the
        // popup.
        hideControls.setChecked(touch.isManuallyHidden());
        hideControls.setOnCheckedChangeListener((button, checked) -> {
            touch.setManuallyHidden(checked);
            popup.dismiss();
        });
        menu.addView(hideControls, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Drops 4 dp below the button, aligned to its end edge.
        popup.showAsDropDown(anchor, 0, dp(4), Gravity.END);
    }

    /**
     * Adds one full-width, 48 dp minimum-height menu row. Tapping it dismisses the popup before
     * running the action.
     */
    private void option(LinearLayout menu, PopupWindow popup, String label,
                        Runnable action) {
        TextView item = new TextView(this);
        item.setText(label);
        item.setTextSize(14f);
        item.setTextColor(0xFFEAEDE7);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(dp(16), dp(4), dp(16), dp(4));
        item.setMinHeight(dp(48));
        item.setFocusable(true);
        TypedValue selectable = new TypedValue();
        // Uses the theme's selectable background only when the attribute resolves to a resource
        // ID; otherwise the row has no pressed feedback.
        if (getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                selectable, true) && selectable.resourceId != 0)
            item.setBackgroundResource(selectable.resourceId);
        item.setOnClickListener(v -> {
            popup.dismiss();
            action.run();
        });
        menu.addView(item, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void showGameSettings() {
        touch.releaseAll();
        SharedPreferences prefs = GameSettings.prefs(this);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // These paddings are raw pixels, not dp values.
        form.setPadding(24, 12, 24, 0);
        TextView note = new TextView(this);
        note.setText("FPS limit. Thermal protection may reduce it.");
        form.addView(note);

        Spinner frame = new Spinner(this);
        frame.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, GameOptions.FRAME_LABELS));
        frame.setContentDescription("FPS limit");
        // valid turns an out-of-range stored index into 0, so the spinner always gets a legal
        // position.
        frame.setSelection(GameOptions.valid(prefs.getInt("fps", 0),
                GameOptions.FRAME_LABELS.length));
        form.addView(frame);
        frame.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view,
                                                 int position, long id) {
                // Stores the list position, not the FPS value, then reposts applyLimit so the new
                // limit applies at once, still subject to the thermal cap.
                prefs.edit().putInt("fps", position).apply();
                thermalHandler.removeCallbacks(applyLimit);
                thermalHandler.post(applyLimit);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        // The full-screen change is saved, passed to native stretching and reapplied to the window
        // immediately.
        toggle(form, "Full screen (stretched image)", prefs.getBoolean("fullscreen", true),
                changed -> {
                    prefs.edit().putBoolean("fullscreen", changed).apply();
                    setStretch(changed);
                    GameSettings.fullscreen(this);
                });
        TextView experimental = new TextView(this);
        experimental.setText("Resolution and MSAA apply when the game is restarted. "
                + "540p and 480p are experimental and may show black areas.");
        form.addView(experimental);
        Spinner resolution = new Spinner(this);
        resolution.setContentDescription("Internal resolution for next launch");
        resolution.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item,
                ResolutionPreset.values()));
        // The selection uses the enum ordinal, but the preference stores the enum name, so the
        // saved value keeps its meaning if the constants are reordered.
        resolution.setSelection(ResolutionPreset.fromName(
                prefs.getString("resolution", "NATIVE")).ordinal());
        form.addView(resolution);
        resolution.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view,
                                                 int position, long id) {
                prefs.edit().putString("resolution",
                        ResolutionPreset.values()[position].name()).apply();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        CheckBox disableMSAA = new CheckBox(this);
        disableMSAA.setText("MSAA 1x · experimental · next launch");
        disableMSAA.setChecked(prefs.getBoolean("no_msaa", false));
        form.addView(disableMSAA);
        disableMSAA.setOnCheckedChangeListener((button, checked) -> {
            // Enabling needs the prepared profile files. Without them the box is unchecked again,
            // and that change fires this listener with false, so false is what gets stored.
            if (checked && !GameSettings.graphicsProfileReady(this)) {
                Toast.makeText(this,
                        "The prepared no-MSAA profile is missing. It has not been enabled.",
                        Toast.LENGTH_LONG).show();
                button.setChecked(false);
                return;
            }
            prefs.edit().putBoolean("no_msaa", checked).apply();
        });
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        // DONE reapplies the window's full-screen mode.
        new AlertDialog.Builder(this)
                .setTitle("Performance and display")
                .setView(scroll)
                .setPositiveButton("DONE", (dialog, which) ->
                        GameSettings.fullscreen(this))
                .show();
    }

    private void setControls(int style) {
        // The manual-hidden flag is carried over to the replacement view, and the old view is
        // removed so only one touch layer exists.
        boolean hidden = touch != null && touch.isManuallyHidden();
        if (touch != null) mLayout.removeView(touch);
        touch = new TouchControls(this, style);
        // Saves the style the new view reports, not the raw argument.
        TouchControls.options(this).edit().putInt("style", touch.getStyle()).apply();
        touch.setManuallyHidden(hidden);
        // Match-parent layout makes the touch layer cover the whole SDL layout.
        mLayout.addView(touch, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void showControlSettings() {
        // Releases held touches before the dialog takes input.
        touch.releaseAll();
        SharedPreferences prefs = TouchControls.options(this);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        form.setPadding(pad, pad, pad, 0);
        TextView hint = new TextView(this);
        hint.setText("Drag to move. Tap a button to adjust its size and opacity.");
        hint.setTextSize(14);
        form.addView(hint);
        toggle(form, "Show D-pad", prefs.getBoolean("dpad", false), changed -> {
            prefs.edit().putBoolean("dpad", changed).apply();
            touch.rebuild();
        });
        // The right-stick setting is kept per style, and it defaults to shown only for style 1.
        String rightStickKey = "right_stick_" + touch.getStyle();
        toggle(form, "Show right stick (skill moves)",
                prefs.getBoolean(rightStickKey, touch.getStyle() == 1), changed -> {
                    prefs.edit().putBoolean(rightStickKey, changed).apply();
                    touch.rebuild();
                });
        toggle(form, "Show advanced buttons (LB, RB, L3, R3)",
                prefs.getBoolean("advanced", false), changed -> {
                    prefs.edit().putBoolean("advanced", changed).apply();
                    touch.rebuild();
                });
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        // The positive button's label reflects the editing state when the dialog opens, and
        // pressing it flips that state. RESET clears the whole controls store, including the
        // "style" key written by setControls, and then rebuilds the controls.
        new AlertDialog.Builder(this)
                .setTitle("SETTINGS")
                .setView(scroll)
                .setPositiveButton(touch.isEditing() ? "SAVE" : "EDIT BUTTONS",
                        (dialog, which) -> touch.setEditing(!touch.isEditing()))
                .setNegativeButton("CLOSE", null)
                .setNeutralButton("RESET", (dialog, which) -> {
                    prefs.edit().clear().apply();
                    touch.rebuild();
                })
                .show();
    }

    /**
     * Adds a checkbox whose every check change is forwarded to the BoolChange callback.
     */
    private void toggle(LinearLayout form, String label, boolean checked, BoolChange action) {
        CheckBox box = new CheckBox(this);
        box.setText(label);
        box.setChecked(checked);
        form.addView(box);
        box.setOnCheckedChangeListener((button, changed) -> action.changed(changed));
    }

    @Override
    protected void onPause() {
        // Releases held touches so no input stays pressed while the activity is paused.
        if (touch != null) touch.releaseAll();
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the window mode whenever focus returns, such as after a dialog or popup
        // closes.
        if (hasFocus) GameSettings.fullscreen(this);
    }

    @Override
    protected void onDestroy() {
        // Drops all pending applyLimit posts, including retries, before the receiver and thermal
        // listener are removed.
        thermalHandler.removeCallbacksAndMessages(null);
        if (probeReceiver != null) unregisterReceiver(probeReceiver);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && power != null && thermal != null)
            power.removeThermalStatusListener(thermal);
        super.onDestroy();
    }

    @Override
    protected String[] getLibraries() {
        // Library names handed to the SDL base class, which loads them in this order, with the
        // shared C++ runtime first.
        return new String[]{"c++_shared", "rexruntime", "fifastreet"};
    }

    @Override
    protected String[] getArguments() {
        // Builds launch flags from intent extras and preferences. Resolution and no-MSAA are read
        // only here, which is why they take effect on the next launch. The FPS flag is uncapped,
        // and applyLimit applies the thermal cap afterwards. Resolution diagnostics are on
        // whenever the preset is not NATIVE, letterboxing is the inverse of full screen, and frame
        // stats follow the debuggable flag.
        GpuProfile gpu = GpuProfile.fromName(getIntent().getStringExtra("gpu_profile"));
        SharedPreferences prefs = GameSettings.prefs(this);
        ResolutionPreset resolution = ResolutionPreset.fromName(
                prefs.getString("resolution", "NATIVE"));
        return new String[]{
                "--game_data_root", new File(getFilesDir(), "GameData").getAbsolutePath(),
                "--user_data_root", new File(getFilesDir(), "UserData").getAbsolutePath(),
                "--video_mode_width=" + resolution.width,
                "--video_mode_height=" + resolution.height,
                "--fifa_no_msaa=" + prefs.getBoolean("no_msaa", false),
                "--fifa_resolution_diagnostics=" + (resolution != ResolutionPreset.NATIVE),
                "--vulkan_resolution_audit=" + (resolution != ResolutionPreset.NATIVE),
                "--present_letterbox=" + !prefs.getBoolean("fullscreen", true),
                "--present_safe_area_x=100",
                "--present_safe_area_y=100",
                "--user_language=" + GameOptions.languageId(prefs.getInt("language", 0)),
                "--mobile_fps_limit=" + GameOptions.frameLimit(
                        prefs.getInt("fps", 0)),
                gpu.vertexStoresArgument(),
                "--no-vulkan_require_geometry_shader",
                "--no-vulkan_require_fill_mode_non_solid",
                "--async_shader_compilation=false",
                "--occlusion_query_enable=true",
                "--readback_memexport=true",
                "--readback_resolve=full",
                "--vulkan_diagnostic_tiny_render=false",
                "--vulkan_optimize_spirv=false",
                "--gamma_render_target_as_unorm16=true",
                "--android_thread_placement=1",
                "--vulkan_cache_cpu_uploads=true",
                "--vulkan_hoist_shared_read_barriers=true",
                "--vulkan_hoist_cpu_uploads=false",
                "--vulkan_preload_draw_buffers=true",
                "--vulkan_batch_disjoint_shared_writes=true",
                "--vulkan_persistent_pipeline_cache=true",
                "--vulkan_trim_render_area=true",
                "--vulkan_submit_on_primary_buffer_end="
                        + getIntent().getBooleanExtra("primary_submit", true),
                "--vulkan_readback_copy_changed="
                        + getIntent().getBooleanExtra("copy_changed", false),
                "--vulkan_log_sync_timing="
                        + getIntent().getBooleanExtra("sync_timing", false),
                "--vulkan_profile_commands=false",
                "--log_frame_stats=" + ((getApplicationInfo().flags
                        & ApplicationInfo.FLAG_DEBUGGABLE) != 0),
                "--log_level=info",
                "--log_file", new File(getFilesDir(), "ellelor.log").getAbsolutePath(),
        };
    }
    /**
     * Implemented in the loaded native libraries. A false return from setFrameLimit makes
     * applyLimit retry.
     */
    private static native void setStretch(boolean stretch);
    private static native boolean setFrameLimit(int fps);
    private static native void requestProbe(int code);

    private interface IntChange {
        void changed(int value);
    }
    /**
     * Callback type used by toggle to report a checkbox's new state.
     */
    private interface BoolChange {
        void changed(boolean value);
    }
}
