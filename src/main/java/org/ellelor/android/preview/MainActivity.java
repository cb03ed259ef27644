/*
 * Builds a two-pane launcher screen in code, imports a user-picked disc image into a GameData
 * folder under the app's files directory, and starts GameActivity with the chosen options. An
 * import runs from the picker result in onActivityResult to a background thread in importIso. That
 * thread extracts into a uniquely named staging directory, writes a completion marker, and renames
 * the staging directory to GameData only if GameData does not exist yet. The volatile cancelled
 * and importing flags are shared between the UI thread and the worker, and checkCancel turns
 * cancellation into an IOException so cleanup still runs. refresh derives button states and status
 * text from gameReady and importing.
 */
package org.ellelor.android.preview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.lorvolin.port135316.Entry;

/** Imports and launches one user-selected ISO containing FIFA Street. */
public final class MainActivity extends Activity {
    /**
     * Request code that onActivityResult matches to recognise the document picker's answer;
     * results for any other request are ignored.
     */
    private static final int PICK_ISO = 42;

    private TextView status;
    private Button importButton, playButton, cancelButton;
    private Spinner gpu, controls, fps, language, resolution;
    private CheckBox noMsaa;
    private ProgressBar progress;
    /**
     * Written on the UI thread (cancel button, picker result, onDestroy, completion callback) and
     * read by the worker thread, so volatile makes each change visible across threads without
     * locking.
     */
    private volatile boolean cancelled, importing;
    /**
     * Kept so onDestroy can interrupt a running extraction; each new import replaces it.
     */
    private Thread worker;

    /**
     * Converts density-independent units to pixels with rounding, e.g. at density 2.75 dp(12) is
     * round(33.0) = 33.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Final destination of an import; its mere existence disables the import button and makes the
     * rename in importIso fail.
     */
    private File data() { return new File(getFilesDir(), "GameData"); }

    private String versionLabel() {
        try {
            // Throws instead of falling back, because reading this app's own package info is not
            // expected to fail.
            return "V" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + " · Android";
        } catch (PackageManager.NameNotFoundException error) {
            throw new IllegalStateException("Could not read the app version", error);
        }
    }

    /**
     * A GameData folder without the marker counts as not ready, so refresh reports it as
     * incomplete rather than playable.
     */
    private boolean gameReady() {
        return new File(data(), ".ellelor-import-complete").isFile()
                && new File(data(), "default.xex").isFile()
                && new File(data(), "fifadllzf.xex.dll").isFile();
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        Entry.show(this);
        getWindow().setStatusBarColor(0xff121818);
        getWindow().setNavigationBarColor(0xff121818);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setBackgroundColor(0xff121818);

        ImageView cover = new ImageView(this);
        // Drawables are looked up by name at runtime rather than through generated resource
        // constants.
        cover.setImageResource(getResources().getIdentifier("cover", "drawable", getPackageName()));
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setContentDescription("FIFA Street cover featuring Messi");
        FrameLayout coverPane = new FrameLayout(this);
        // Zero width with weights 0.40 and 0.60 splits the row 40:60 between the cover pane and
        // the settings column.
        root.addView(coverPane, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 0.40f));
        coverPane.addView(cover, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout brand = new LinearLayout(this);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        brand.setPadding(dp(12), 0, 0, 0);
        brand.setBackgroundColor(0xaa121818);
        brand.addView(text("by demo-maker", 14, 0xfff4eee0));
        ImageButton github = new ImageButton(this);
        github.setImageResource(getResources().getIdentifier("github", "drawable", getPackageName()));
        github.setContentDescription("Open FIFA Street Android on GitHub");
        github.setTooltipText("Project GitHub");
        github.setBackgroundColor(Color.TRANSPARENT);
        github.setPadding(dp(12), dp(12), dp(12), dp(12));
        // When no activity can handle the view intent, a toast is shown instead of letting the
        // exception end the activity.
        github.setOnClickListener(ignored -> {
            try { startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://github.com/demo-maker/demo-project"))); }
            catch (ActivityNotFoundException error) {
                Toast.makeText(this, "No browser is available to open GitHub.",
                        Toast.LENGTH_LONG).show();
            }
        });
        brand.addView(github, new LinearLayout.LayoutParams(dp(48), dp(48)));
        FrameLayout.LayoutParams brandParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.LEFT);
        brandParams.leftMargin = dp(12);
        brandParams.topMargin = dp(12);
        coverPane.addView(brand, brandParams);

        ScrollView panel = new ScrollView(this);
        // Stretches the column to at least the scroll view's height, so short content still fills
        // the pane.
        panel.setFillViewport(true);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(24), dp(20), dp(24), dp(24));
        panel.addView(column);
        root.addView(panel, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 0.60f));

        TextView title = text("FIFA STREET", 30, 0xfff4eee0);
        title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        column.addView(title);
        column.addView(text(versionLabel(), 14, 0xffd6b477));
        TextView intro = text("Select your ISO: (FIFA Street 2012 · Xbox 360 · region free · "
                + "Media ID 78AA9072)", 15, 0xffdee4df);
        intro.setPadding(0, dp(14), 0, dp(8));
        column.addView(intro);

        status = text("", 14, 0xffdee4df);
        // A polite live region makes accessibility services announce status changes without
        // interrupting speech.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        column.addView(status);
        // Horizontal style shows determinate percentages; it stays hidden until an import starts.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setVisibility(View.GONE);
        column.addView(progress, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(12)));

        importButton = new Button(this);
        importButton.setText("IMPORT AND EXTRACT ISO");
        importButton.setMinHeight(dp(48));
        importButton.setOnClickListener(ignored -> {
            // Any MIME type is accepted, and the openable category limits the picker to documents
            // that can be opened as a stream.
            Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
            try { startActivityForResult(picker, PICK_ISO); }
            catch (ActivityNotFoundException error) {
                status.setText("No file picker is available on this phone.");
            }
        });
        column.addView(importButton);
        cancelButton = new Button(this);
        cancelButton.setText("CANCEL EXTRACTION");
        cancelButton.setVisibility(View.GONE);
        // Only raises the flag; the worker notices it at its next checkCancel, throws, and its
        // cleanup removes the staging directory.
        cancelButton.setOnClickListener(ignored -> {
            cancelled = true;
            status.setText("Cancelling and removing the incomplete extraction…");
        });
        column.addView(cancelButton);

        column.addView(label("GPU compatibility"));
        gpu = new Spinner(this);
        ArrayAdapter<GpuProfile> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, GpuProfile.values());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        gpu.setAdapter(adapter);
        gpu.setContentDescription("GPU compatibility");
        // The saved profile name is mapped back through fromName, and the stated default applies
        // when nothing has been saved.
        gpu.setSelection(GpuProfile.fromName(getPreferences(MODE_PRIVATE)
                .getString("gpu_profile", "MALI")).ordinal());
        column.addView(gpu, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));

        column.addView(label("Control style"));
        controls = new Spinner(this);
        ArrayAdapter<String> controlsAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, TouchControls.STYLES);
        controlsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        controls.setAdapter(controlsAdapter);
        controls.setContentDescription("Touch control style");
        // Prefer the style saved by the touch controls, falling back to the last launcher choice.
        controls.setSelection(Math.max(0, Math.min(TouchControls.STYLES.length - 1,
                TouchControls.options(this).getInt("style",
                        getPreferences(MODE_PRIVATE).getInt("controls", 1)))));
        column.addView(controls, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
        column.addView(text("Touch controls are always shown at launch. To hide or show "
                + "them, use Hide touch controls in the gear menu.", 13, 0xffbdcfc5));

        // Game options live in a separate preference file from this activity's own preferences,
        // which hold only the GPU profile and control style.
        SharedPreferences gameOptions = GameSettings.prefs(this);
        column.addView(label("Internal resolution · experimental"));
        resolution = new Spinner(this);
        resolution.setContentDescription("Internal resolution; requires restarting the game");
        // The adapter shows each preset's label, because ResolutionPreset overrides toString.
        resolution.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, ResolutionPreset.values()));
        resolution.setSelection(ResolutionPreset.fromName(
                gameOptions.getString("resolution", "NATIVE")).ordinal());
        column.addView(resolution, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
        column.addView(text("540p and 480p are experimental and may show black areas. "
                + "Use Native to return to 720p. Applies at launch.", 13, 0xffbdcfc5));

        noMsaa = new CheckBox(this);
        noMsaa.setText("MSAA 1x · experimental · requires a prepared profile");
        noMsaa.setTextColor(0xffdee4df);
        noMsaa.setChecked(gameOptions.getBoolean("no_msaa", false));
        column.addView(noMsaa);

        column.addView(label("Performance and power use"));
        fps = new Spinner(this);
        fps.setContentDescription("FPS limit");
        fps.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, GameOptions.FRAME_LABELS));
        fps.setSelection(GameOptions.valid(gameOptions.getInt("fps", 0), GameOptions.FRAME_LABELS.length));
        column.addView(fps, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
        column.addView(text("A lower limit reduces power use when the game reaches that "
                + "speed. Thermal protection adapts to the phone temperature.", 13, 0xffbdcfc5));
        column.addView(label("Game language"));
        language = new Spinner(this);
        language.setContentDescription("Game language");
        language.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, GameOptions.LANGUAGES));
        language.setSelection(GameOptions.valid(gameOptions.getInt("language", 0), GameOptions.LANGUAGES.length));
        column.addView(language, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));

        CheckBox fullScreen = new CheckBox(this);
        fullScreen.setText("Full screen (stretched image)");
        fullScreen.setTextColor(0xffdee4df);
        fullScreen.setChecked(gameOptions.getBoolean("fullscreen", true));
        // Saved at once on each toggle, unlike the other options, which are written only when Play
        // is pressed.
        fullScreen.setOnCheckedChangeListener((box, value) ->
                gameOptions.edit().putBoolean("fullscreen", value).apply());
        column.addView(fullScreen);

        playButton = new Button(this);
        playButton.setText("PLAY");
        playButton.setTextColor(0xffffffff);
        // State lists are matched in order: disabled first, then pressed, and the empty array last
        // matches every remaining state.
        playButton.setBackgroundTintList(new ColorStateList(new int[][] {
                new int[] { -android.R.attr.state_enabled },
                new int[] { android.R.attr.state_pressed }, new int[0]
        }, new int[] { 0xff38444d, 0xff15334d, 0xff24577d }));
        playButton.setMinHeight(dp(52));
        LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(52));
        playParams.topMargin = dp(16);
        column.addView(playButton, playParams);
        playButton.setOnClickListener(ignored -> {
            // Repeats refresh's enable check because performClick at startup and late clicks reach
            // this listener directly.
            if (!gameReady() || importing) return;
            // MSAA 1x launches only when the prepared graphics profile exists; otherwise the click
            // stops here and nothing is saved.
            if (noMsaa.isChecked() && !GameSettings.graphicsProfileReady(this)) {
                status.setText("The prepared data0.big/data0.bh pair is missing from "
                        + "GameData/ellelor-graphics/no-msaa. Disable MSAA 1x to "
                        + "start with the original files.");
                return;
            }
            GpuProfile profile = (GpuProfile) gpu.getSelectedItem();
            int controlStyle = controls.getSelectedItemPosition();
            // Both preference writes use apply, so they are queued asynchronously and GameActivity
            // also gets the profile and style through intent extras.
            getPreferences(MODE_PRIVATE).edit()
                    .putString("gpu_profile", profile.name())
                    .putInt("controls", controlStyle).apply();
            gameOptions.edit().putInt("fps", fps.getSelectedItemPosition())
                    .putInt("language", language.getSelectedItemPosition())
                    .putString("resolution", ((ResolutionPreset) resolution.getSelectedItem()).name())
                    .putBoolean("no_msaa", noMsaa.isChecked()).apply();
            startActivity(new Intent(this, GameActivity.class)
                    .putExtra("gpu_profile", profile.name()).putExtra("controls", controlStyle));
        });

        column.addView(text("Experimental version. Known graphical issues and limited "
                + "performance. Mali and Adreno are not fully supported.\nCompatible ISO: "
                + "Title ID 4541097B · Media ID 78AA9072. The game is not included.",
                12, 0xffbdcfc5));

        setContentView(root);
        refresh();
        // The start_game extra launches straight into the game when data is ready, going through
        // the same checks and saving as a manual click.
        if (getIntent().getBooleanExtra("start_game", false) && gameReady()) playButton.performClick();
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    private TextView label(String value) {
        TextView view = text(value, 15, 0xfff4eee0);
        view.setPadding(0, dp(16), 0, dp(2));
        return view;
    }

    /**
     * Touches views, so it must run on the UI thread; importIso posts its call through
     * runOnUiThread.
     */
    private void refresh() {
        boolean ready = gameReady();
        playButton.setEnabled(ready && !importing);
        // Importing is offered only while GameData is absent, because importIso refuses to
        // overwrite existing data.
        importButton.setEnabled(!importing && !data().exists());
        gpu.setEnabled(!importing);
        controls.setEnabled(!importing);
        fps.setEnabled(!importing);
        language.setEnabled(!importing);
        resolution.setEnabled(!importing);
        noMsaa.setEnabled(!importing);
        // While importing, the status line belongs to the progress messages, so it is left
        // unchanged here.
        if (!importing) {
            status.setText(ready ? "Game imported."
                    : data().exists() ? "GameData is incomplete. It was kept without "
                    + "overwriting; check the app storage." : "");
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores other requests, a cancelled picker and results without a document URI.
        if (request != PICK_ISO || result != RESULT_OK || data == null || data.getData() == null) return;
        // A second picker result arriving during an import is dropped rather than starting a
        // parallel worker.
        if (importing) return;
        final Uri uri = data.getData();
        // Clears any earlier cancel before the new worker starts, since the same flag is reused
        // across imports.
        cancelled = false;
        importing = true;
        refresh();
        progress.setVisibility(View.VISIBLE);
        progress.setIndeterminate(true);
        cancelButton.setVisibility(View.VISIBLE);
        // Keeps the screen on for the whole extraction; the completion callback clears the flag
        // again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        worker = new Thread(() -> importIso(uri), "ISO extractor");
        worker.start();
    }

    private void importIso(Uri uri) {
        String message;
        File staged = null, copy = null;
        try {
            // The AutoCloseInputStream below closes this descriptor along with the stream.
            ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "r");
            if (descriptor == null) throw new IOException("Could not open the ISO.");
            try (ParcelFileDescriptor.AutoCloseInputStream stream =
                         new ParcelFileDescriptor.AutoCloseInputStream(descriptor)) {
                FileChannel source = stream.getChannel();
                boolean seekable;
                // The channel counts as seekable only when it reports a positive size and can be
                // repositioned; a zero size or an IOException sends the import through the
                // temporary copy instead.
                try { seekable = source.size() > 0; source.position(0); } catch (IOException error) { seekable = false; }
                if (seekable) {
                    staged = extract(source);
                } else {
                    // Created in the cache directory and deleted in the finally block whether the
                    // import succeeds or not.
                    copy = File.createTempFile("iso-import-", ".iso", getCacheDir());
                    try (FileOutputStream output = new FileOutputStream(copy)) {
                        byte[] buffer = new byte[1 << 20];
                        int read;
                        while ((read = stream.read(buffer)) != -1) {
                            checkCancel();
                            // Before writing each chunk, at least the chunk size plus 64 MiB must
                            // stay free, e.g. a full 1 MiB chunk requires 65 MiB.
                            if (new StatFs(getFilesDir().getPath()).getAvailableBytes()
                                    < read + (64L << 20)) {
                                throw new IOException("Not enough space to copy the ISO. "
                                        + "Select a file stored on the phone.");
                            }
                            output.write(buffer, 0, read);
                        }
                    }
                    try (FileInputStream input = new FileInputStream(copy)) {
                        staged = extract(input.getChannel());
                    }
                }
            }
            // A cancel that arrives after extraction still discards the result before it becomes
            // GameData.
            checkCancel();
            // Both staging and GameData lie directly in the files directory, so publishing is one
            // rename rather than a copy; an existing GameData is never replaced.
            if (data().exists() || !staged.renameTo(data())) {
                throw new IOException("Could not save GameData. Previous data has been kept.");
            }
            message = "Game imported and verified. You can now play.";
        } catch (Exception error) {
            // Uses the exception message when there is one, else its simple class name, so the
            // status line is never left without text.
            message = "Import stopped: " + (error.getMessage() == null
                    ? error.getClass().getSimpleName() : error.getMessage());
        } finally {
            // Remove the staging directory even when the caller cancelled.
            if (staged != null) removeStaging(staged);
            if (copy != null && !copy.delete()) {
                Log.w("FifaIso", "Could not remove the temporary ISO copy");
            }
        }
        final String finalMessage = message;
        // importing is cleared before the destroyed check, so the flag is reset even when the
        // activity is gone.
        runOnUiThread(() -> {
            importing = false;
            if (isDestroyed()) return;
            progress.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            refresh();
            status.setText(finalMessage);
        });
    }

    private void checkCancel() throws IOException {
        // An interrupt from onDestroy counts as cancelling, so the worker stops even if the flag
        // is not seen first.
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new IOException("Cancelled. Your original ISO was not changed.");
        }
    }

    private File extract(FileChannel source) throws IOException {
        // Runs on the worker thread; the order is inventory, edition check, space check,
        // extraction into staging, then the marker.
        runOnUiThread(() -> status.setText("Checking the ISO and its edition…"));
        IsoExtractor extractor = new IsoExtractor(source);
        List<IsoExtractor.Entry> files = extractor.inventory();
        checkCancel();
        extractor.validateGame(files);
        checkCancel();
        long needed = IsoExtractor.totalBytes(files);
        // Requires the extracted size plus 64 MiB; the message rounds up to whole MiB, e.g. 1 MiB
        // plus one byte reports 2 MiB.
        if (new StatFs(getFilesDir().getPath()).getAvailableBytes() < needed + (64L << 20)) {
            throw new IOException("Not enough space. You need "
                    + ((needed + (1 << 20) - 1) / (1 << 20)) + " MiB of free space to extract the game.");
        }
        // A random suffix gives each attempt a fresh directory, and the iso-stage- prefix is what
        // removeStaging checks before deleting.
        File staging = new File(getFilesDir(), "iso-stage-" + UUID.randomUUID());
        // A one-element array because the progress lambda cannot assign a captured local variable.
        int[] lastPercentage = { -1 };
        try {
            extractor.extract(files, staging, (bytes, total) -> {
                checkCancel();
                // Long arithmetic avoids overflow, e.g. 512 of 2048 bytes gives 25; a zero total
                // counts as done, and only changed values are posted, so at most about 101 UI
                // updates are sent.
                final int percentage = total == 0 ? 100 : (int) ((bytes * 100) / total);
                if (percentage == lastPercentage[0]) return;
                lastPercentage[0] = percentage;
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    progress.setIndeterminate(false);
                    progress.setProgress(percentage);
                    status.setText("Extracting ISO · " + percentage + " %");
                });
            });
            // Proof that this exact ISO was verified and fully extracted.
            try (FileOutputStream marker = new FileOutputStream(
                 new File(staging, ".ellelor-import-complete"))) {
                // Written only after extract returns, so a partly extracted staging directory
                // never carries the marker that gameReady looks for.
                marker.write("4541097B/78AA9072".getBytes(StandardCharsets.US_ASCII));
            }
            return staging;
        } catch (IOException | RuntimeException error) {
            // staged is never assigned on this path, so this method must remove its own directory
            // before rethrowing.
            removeStaging(staging);
            throw error;
        }
    }

    /**
     * Deletes only a direct child of the files directory whose canonical name starts with
     * iso-stage-; any other path is left alone, and errors are logged, not thrown.
     */
    private void removeStaging(File staging) {
        try {
            File root = getFilesDir().getCanonicalFile();
            File candidate = staging.getCanonicalFile();
            if (!root.equals(candidate.getParentFile())
                    || !candidate.getName().startsWith("iso-stage-")) return;
            removeOwned(candidate, root.getPath() + File.separator);
        } catch (IOException error) {
            Log.w("FifaIso", "Could not remove the incomplete extraction", error);
        }
    }

    /**
     * Recurses depth-first so children are removed before their directory, and every entry's
     * canonical path must stay under the files directory, so a link that resolves elsewhere stops
     * the removal.
     */
    private void removeOwned(File path, String expectedPrefix) throws IOException {
        // Never follow a link or remove through a path outside the app.
        if (!path.getCanonicalPath().startsWith(expectedPrefix)) {
            throw new IOException("Temporary path outside the app.");
        }
        // listFiles returns null for plain files and unreadable directories, so recursion ends
        // there.
        File[] children = path.listFiles();
        if (children != null) for (File child : children) removeOwned(child, expectedPrefix);
        // The exists check makes a path that is already gone a no-op instead of an error.
        if (path.exists() && !path.delete()) throw new IOException("Could not remove a temporary file.");
    }

    @Override protected void onDestroy() {
        // The worker stops at its next checkCancel, and its completion callback skips all view
        // updates once isDestroyed is true.
        cancelled = true;
        if (worker != null) worker.interrupt();
        super.onDestroy();
    }
}
