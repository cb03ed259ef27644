/*
 * Builds an on-screen gamepad as a RelativeLayout of custom stick and button views, picked by a
 * style index and preference flags, and forwards their touches to four static native methods.
 * rebuild() recreates every control from SharedPreferences, and onLayout() then moves each control
 * to its saved position, stored as a fraction of the free space. While the view is attached and
 * not hidden, a Runnable polls connect() every 500 ms, and input reaches button() and axis() only
 * once that has returned true. The editing, ready and manuallyHidden flags are shared by every
 * input path. In edit mode, touches go to editTouch, which drags one control at a time or opens a
 * per-control size and opacity dialog on a tap.
 */
package org.ellelor.android.preview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * On-screen gamepad whose buttons and sticks are forwarded to the native input library.
 *
 * In edit mode every control can be dragged; tapping one opens a size/opacity dialog.
 * Positions, sizes and opacities are stored per style in the "touch-controls" preferences.
 */
public final class TouchControls extends RelativeLayout {
    /**
     * The array position is the style index, and rebuild branches on it directly: 0 has only the
     * small control set, 1 uses lettered face buttons, and 2 uses named action buttons drawn as
     * icons.
     */
    public static final String[] STYLES = {"MINIMALIST CONTROLS", "XBOX CONTROLLER", "ACTION BUTTONS"};
    private final int style;
    /**
     * The retry polling and the delayed click releases are both posted here, so
     * removeCallbacksAndMessages(null) cancels both at once.
     */
    private final Handler handler = new Handler();
    private final TextView state;
    private final List<Stick> sticks = new ArrayList<>();
    private final List<PadButton> buttons = new ArrayList<>();
    /**
     * ready becomes true only after connect() returns true. active follows window attachment, and
     * manuallyHidden keeps retry from running again.
     */
    private boolean editing, ready, active, manuallyHidden;
    /**
     * dragX and dragY hold the raw touch-down point, and startX and startY hold the view's
     * position at that moment; a drag adds the raw delta to the start position.
     */
    private float controlScale, positionScale, dragX, dragY, startX, startY;
    /**
     * While this is set, touches on any other control are consumed and ignored, so only one
     * control moves at a time.
     */
    private View dragOwner;
    private boolean dragged;
    /**
     * Keeps calling connect() until it succeeds, showing a waiting message in the meantime; it
     * stops without reposting once the view is detached or hidden.
     */
    private final Runnable retry = new Runnable() {
        @Override public void run() {
            if (!active || manuallyHidden) return;
            ready = connect();
            state.setText(ready ? "" : "Preparing controls…");
            if (!ready) handler.postDelayed(this, 500L);
        }
    };

    public TouchControls(Context context, int style) {
        super(context);
        // The library is loaded before rebuild() or any retry can reach the native methods.
        System.loadLibrary("touchcontrols");
        // Clamps the style to a valid STYLES index, so -1 becomes 0 and 5 becomes 2. Preference
        // keys and layouts depend on this value.
        this.style = Math.max(0, Math.min(STYLES.length - 1, style));
        setClipChildren(false);
        state = new TextView(context);
        state.setTextColor(Color.WHITE);
        state.setTextSize(12);
        state.setPadding(dp(12), dp(4), dp(12), dp(4));
        state.setBackgroundColor(0xAA111916);
        // state must exist before this call, because rebuild() adds it back as the first child.
        rebuild();
    }

    /**
     * Holds the global keys ("size", "opacity", "dpad", "advanced", "right_stick_<style>") and the
     * per-control keys built by key().
     */
    public static SharedPreferences options(Context context) {
        return context.getSharedPreferences("touch-controls", Context.MODE_PRIVATE);
    }

    public int getStyle() { return style; }

    /**
     * Held inputs are released before the old views are dropped, so no button or axis stays stuck
     * on the native side. Example: a "size" of 70 gives controlScale 0.7 and positionScale 0.8,
     * while a "size" of 120 gives 1.2 for both.
     */
    public void rebuild() {
        releaseAll();
        removeAllViews(); sticks.clear(); buttons.clear();
        SharedPreferences prefs = options(getContext());
        controlScale = prefs.getInt("size", 70) / 100f;
        positionScale = Math.max(0.8f, controlScale);
        setAlpha(editing ? 1f : prefs.getInt("opacity", 65) / 100f);
        LayoutParams statusParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        statusParams.addRule(CENTER_HORIZONTAL);
        statusParams.addRule(ALIGN_PARENT_TOP);
        statusParams.topMargin = dp(54);
        addView(state, statusParams);

        // The minimalist style shows either four arrow pads or one left stick, plus B, A and START
        // on the right.
        if (style == 0) {
            if (prefs.getBoolean("dpad", false)) {
                pad("←", 13, 12, 12, false, false); pad("↑", 11, 72, 12, false, false);
                pad("↓", 12, 132, 12, false, false); pad("→", 14, 192, 12, false, false);
            } else { stick(0, 14, 16, false, 124); }
            pad("B", 1, 132, 12, true, false); pad("A", 0, 72, 12, true, false);
            pad("START", 6, 12, 12, true, false);
        } else {
            stick(0, 16, 18, false, 128);
            // The right stick is on by default only for style 1, and it drives axes 2 and 3.
            if (prefs.getBoolean("right_stick_" + style, style == 1)) stick(2, 238, 16, true, 90);
            pad(style == 2 ? "PASS" : "A", 0, 92, 16, true, false);
            pad(style == 2 ? "SHOOT" : "B", 1, 20, 78, true, false);
            pad(style == 2 ? "LOB" : "X", 2, 164, 78, true, false);
            pad(style == 2 ? "THROUGH BALL" : "Y", 3, 92, 140, true, false);
            if (style == 2) {
                pad("SKILL MOVE", 15, 166, 150, true, false);
                pad("SPRINT", 16, 20, 150, true, false);
                pad("PAUSE", 6, 72, 8, false, true);
            } else {
                pad("LB", 9, 14, 8, false, true); pad("LT", 15, 82, 8, false, true);
                pad("RB", 10, 14, 8, true, true); pad("RT", 16, 82, 8, true, true);
                pad("BACK", 4, 154, 8, false, true); pad("START", 6, 154, 8, true, true);
            }
            // Style 2 has no LB, RB or BACK by default, so the advanced option adds them here
            // along with L3 and R3.
            if (prefs.getBoolean("advanced", false)) {
                pad("L3", 7, 226, 8, false, true); pad("R3", 8, 226, 8, true, true);
                if (style == 2) {
                    pad("LB", 9, 14, 8, false, true); pad("RB", 10, 14, 8, true, true);
                    pad("BACK", 4, 142, 8, false, true);
                }
            }
            if (prefs.getBoolean("dpad", false)) {
                pad("↑", 11, 202, 116, false, false); pad("↓", 12, 202, 4, false, false);
                pad("←", 13, 146, 60, false, false); pad("→", 14, 258, 60, false, false);
            }
        }
        // New views start visible, so a rebuild while hidden, for example from the dialog's DONE
        // button, has to apply the hidden state again.
        for (PadButton button : buttons) button.setVisibility(manuallyHidden ? View.GONE : View.VISIBLE);
        for (Stick stick : sticks) stick.setVisibility(manuallyHidden ? View.GONE : View.VISIBLE);
    }

    /**
     * Example: at density 2.0, dp(27) returns 54 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public boolean isEditing() { return editing; }

    /**
     * Entering edit mode unhides the controls so they can be arranged, and the rebuild applies
     * full opacity while editing.
     */
    public void setEditing(boolean editing) {
        releaseAll();
        dragOwner = null;
        this.editing = editing;
        if (editing) setManuallyHidden(false);
        rebuild();
    }

    /**
     * Example: style 1, tag "button0" and setting "x" give "x_1_button0", so each style keeps its
     * own layout. The tags are set in pad() and stick().
     */
    private String key(View view, String setting) {
        return setting + "_" + style + "_" + view.getTag();
    }

    /**
     * The default of 100 gives 1.0. A stored value outside 50..180 is clamped, so 30 becomes 0.5.
     */
    private float localSize(View view) {
        return Math.max(0.5f, Math.min(1.8f, options(getContext()).getInt(key(view, "size"), 100) / 100f));
    }

    /**
     * Outside edit mode, the stored opacity percent is clamped to 0.2..1, so a control never
     * becomes fully invisible.
     */
    private void appearance(View view) {
        if (editing) {
            view.setAlpha(1f);
        } else {
            int value = options(getContext()).getInt(key(view, "opacity"), 100);
            view.setAlpha(Math.max(0.2f, Math.min(1f, value / 100f)));
        }
    }

    /**
     * Runs after RelativeLayout's rule-based placement, and uses a translation to reach the saved
     * spot. Example: parent width 1000, child width 100, saved x 0.5 gives a target of 450; with
     * getLeft() at 20 the translation is 430. The untagged status text is skipped. Only the x key
     * is checked, because editTouch writes x and y together.
     */
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        SharedPreferences prefs = options(getContext());
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getTag() == null) continue;
            int maxX = Math.max(0, getWidth() - child.getWidth());
            int maxY = Math.max(0, getHeight() - child.getHeight());
            if (prefs.contains(key(child, "x"))) {
                child.setTranslationX(maxX * Math.max(0, Math.min(1,
                        prefs.getFloat(key(child, "x"), 0))) - child.getLeft());
                child.setTranslationY(maxY * Math.max(0, Math.min(1,
                        prefs.getFloat(key(child, "y"), 0))) - child.getTop());
            }
        }
    }

    /**
     * Movement only counts as a drag once the Manhattan distance passes 6 dp; a release below that
     * threshold is treated as a tap and opens the settings dialog.
     */
    private boolean editTouch(View view, MotionEvent event) {
        if (!editing) return false;
        if (dragOwner != null && dragOwner != view) return true;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragOwner = view; dragX = event.getRawX(); dragY = event.getRawY();
                startX = view.getX(); startY = view.getY(); dragged = false; view.bringToFront(); return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - dragX, dy = event.getRawY() - dragY;
                if (Math.abs(dx) + Math.abs(dy) > dp(6)) dragged = true;
                if (dragged) {
                    // The position is clamped so the control stays fully inside the parent.
                    view.setX(Math.max(0, Math.min(Math.max(0, getWidth() - view.getWidth()), startX + dx)));
                    view.setY(Math.max(0, Math.min(Math.max(0, getHeight() - view.getHeight()), startY + dy)));
                }
                return true;
            case MotionEvent.ACTION_UP:
                dragOwner = null;
                // The position is saved as a fraction of the free space, and the divisor is at
                // least 1 so a control as wide as the parent does not divide by zero. Example: X
                // 450 with width 1000 and child 100 saves 0.5.
                if (dragged) options(getContext()).edit()
                        .putFloat(key(view, "x"), view.getX() / Math.max(1, getWidth() - view.getWidth()))
                        .putFloat(key(view, "y"), view.getY() / Math.max(1, getHeight() - view.getHeight())).apply();
                else showButtonSettings(view);
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag returns the control to its start position and saves nothing.
                dragOwner = null; view.setX(startX); view.setY(startY); return true;
        }
        return true;
    }

    /**
     * The sliders write to preferences as they move, and DONE rebuilds so the new size and opacity
     * take effect.
     */
    private void showButtonSettings(View view) {
        SharedPreferences prefs = options(getContext());
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(20), dp(12), dp(20), 0);
        individualSlider(layout, "Size", 50, 180, prefs.getInt(key(view, "size"), 100), key(view, "size"));
        individualSlider(layout, "Opacity", 20, 100, prefs.getInt(key(view, "opacity"), 100), key(view, "opacity"));
        new AlertDialog.Builder(getContext()).setTitle(view.getContentDescription())
                .setView(layout).setPositiveButton("DONE", (dialog, which) -> rebuild()).show();
    }

    /**
     * A SeekBar starts at 0, so the range is shifted by min. For Size 50..180 the max is 130, and
     * a value of 100 puts progress at 50. Changes made by code are not written back.
     */
    private void individualSlider(LinearLayout parent, String name, int min, int max,
            int value, String setting) {
        TextView label = new TextView(getContext());
        label.setText(name + ": " + value + " %");
        parent.addView(label);
        SeekBar seek = new SeekBar(getContext());
        seek.setContentDescription(name);
        seek.setMax(max - min);
        seek.setProgress(Math.max(0, Math.min(max - min, value - min)));
        parent.addView(seek, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int progress, boolean user) {
                if (!user) return;
                label.setText(name + ": " + (min + progress) + " %");
                options(getContext()).edit().putInt(setting, min + progress).apply();
            }
            public void onStartTrackingTouch(SeekBar bar) {}
            public void onStopTrackingTouch(SeekBar bar) {}
        });
    }

    /**
     * Indices 0..16 name the same indices that send() uses. Any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String buttonName(int index) {
        return new String[]{"A", "B", "X", "Y", "Back", "Guide", "Start", "Left stick",
                "Right stick", "LB", "RB", "Up", "Down", "Left", "Right", "LT", "RT"}[index];
    }

    /**
     * The tag "button"+index keys the settings, so pads with the same index share size, opacity
     * and position. The size has a 48 dp floor: 54·0.7·1.0 = 37.8 becomes 48. Margin example: x 72
     * with positionScale 0.8 gives dp(80) − dp(24), which is 56 dp, with a floor of 4 dp. right
     * and top choose which edges the margins are measured from.
     */
    private void pad(String label, int index, int x, int bottom, boolean right, boolean top) {
        PadButton view = new PadButton(getContext(), label, index);
        buttons.add(view); view.setTag("button" + index); appearance(view); view.sizeFactor = localSize(view);
        int size = dp(Math.max(48, 54 * controlScale * view.sizeFactor));
        LayoutParams p = new LayoutParams(size, size);
        p.addRule(right ? ALIGN_PARENT_RIGHT : ALIGN_PARENT_LEFT);
        p.addRule(top ? ALIGN_PARENT_TOP : ALIGN_PARENT_BOTTOM);
        int horizontal = Math.max(dp(4), dp((x + 28) * positionScale) - dp(24));
        int vertical = Math.max(dp(4), dp((bottom + 26) * positionScale) - dp(24));
        if (right) p.rightMargin = horizontal; else p.leftMargin = horizontal;
        if (top) p.topMargin = vertical; else p.bottomMargin = vertical;
        addView(view, p);
    }

    /**
     * The stick's x and y go to axes firstAxis and firstAxis+1. Example: a diameter of 124 at
     * controlScale 0.7 gives 86.8 dp. Unlike pad(), the margins are only scaled, with no offset.
     */
    private void stick(int firstAxis, int x, int bottom, boolean right, int diameter) {
        Stick view = new Stick(getContext(), firstAxis); sticks.add(view);
        view.setTag("stick" + firstAxis); appearance(view);
        // Sticks are never smaller than 64 dp.
        int size = dp(Math.max(64, diameter * controlScale * localSize(view)));
        LayoutParams p = new LayoutParams(size, size);
        p.addRule(right ? ALIGN_PARENT_RIGHT : ALIGN_PARENT_LEFT); p.addRule(ALIGN_PARENT_BOTTOM);
        int horizontal = dp(x * positionScale);
        if (right) p.rightMargin = horizontal; else p.leftMargin = horizontal;
        p.bottomMargin = dp(bottom * positionScale); addView(view, p);
    }

    @Override protected void onAttachedToWindow() {
        // Polling starts on attach unless the user has hidden the controls.
        super.onAttachedToWindow(); active = true; if (!manuallyHidden) handler.post(retry);
    }

    @Override protected void onDetachedFromWindow() {
        // releaseAll() runs while ready is still true, so the release events reach the native side
        // before disconnect().
        active = false; handler.removeCallbacksAndMessages(null); releaseAll(); disconnect(); ready = false;
        super.onDetachedFromWindow();
    }

    /**
     * Buttons send an up event and sticks send zero on both axes. Both are dropped unless ready.
     */
    public void releaseAll() {
        for (PadButton button : buttons) button.release();
        for (Stick stick : sticks) stick.release();
    }

    public boolean isManuallyHidden() { return manuallyHidden; }

    /**
     * Hiding cancels any pending retry or click release, lifts every input and disconnects.
     * Showing restarts polling only while attached.
     */
    public void setManuallyHidden(boolean hidden) {
        handler.removeCallbacksAndMessages(null); releaseAll();
        manuallyHidden = hidden;
        for (PadButton button : buttons) button.setVisibility(hidden ? View.GONE : View.VISIBLE);
        for (Stick stick : sticks) stick.setVisibility(hidden ? View.GONE : View.VISIBLE);
        state.setVisibility(hidden ? View.GONE : View.VISIBLE);
        if (hidden) { disconnect(); ready = false; } else if (active) handler.post(retry);
    }

    private void send(int index, boolean down) {
        // In edit mode only up events pass, so releases can still clear native state. Trigger
        // example: a down event sends 1 and an up event sends −1, not 0.
        if (!ready || (editing && down)) return;
        // Indices 15 and 16 are the triggers, sent as axes 4 and 5.
        if (index >= 15) axis(index == 15 ? 4 : 5, down ? 1 : -1); else button(index, down);
    }

    /**
     * Draws the style 2 icons as strokes sized from r. Any index without an icon falls back to its
     * button name as text. The paint is left in FILL style.
     */
    private void drawAction(Canvas c, int index, float cx, float cy, float r, Paint p) {
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(1.6f)); p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        if (index == 6) { // Pause: two vertical bars.
            float offset = r * .4f;
            c.drawLine(cx - offset, cy - r, cx - offset, cy + r, p);
            c.drawLine(cx + offset, cy - r, cx + offset, cy + r, p);
        } else if (index == 1) { // Shoot: ball heading into a goal.
            c.drawRect(cx - r * .15f, cy - r * .9f, cx + r, cy + r * .9f, p);
            c.drawLine(cx + r * .4f, cy - r * .9f, cx + r * .4f, cy + r * .9f, p);
            ball(c, cx - r * .7f, cy + r * .4f, r * .45f, p);
            c.drawLine(cx - r * 1.2f, cy - r * .4f, cx - r * .7f, cy - r * .2f, p);
        } else if (index == 2) { // Lob: ball under a high arc.
            ball(c, cx - r * .8f, cy + r * .6f, r * .4f, p);
            c.drawArc(cx - r, cy - r, cx + r, cy + r * .7f, 195f, 145f, false, p);
            c.drawLine(cx + r * .8f, cy - r * .1f, cx + r * .8f, cy + r * .65f, p);
        } else if (index == 3) { // Through ball: two players and a ball with a forward arrow.
            c.drawCircle(cx - r * .9f, cy - r * .7f, r * .16f, p); c.drawCircle(cx + r * .9f, cy - r * .7f, r * .16f, p);
            ball(c, cx, cy + r * .55f, r * .38f, p); c.drawLine(cx, cy - r * .8f, cx, cy, p);
            c.drawLine(cx, cy - r * .8f, cx - r * .3f, cy - r * .4f, p); c.drawLine(cx, cy - r * .8f, cx + r * .3f, cy - r * .4f, p);
        } else if (index == 15) { // Skill move: boot shape beside the ball.
            Path body = new Path(); body.moveTo(cx - r * .7f, cy - r); body.lineTo(cx - r * .55f, cy + r * .5f);
            body.lineTo(cx + r * .4f, cy + r * .5f); body.quadTo(cx + r * .8f, cy + r * .25f, cx + r * .2f, cy); body.lineTo(cx - r * .05f, cy - r * .15f); body.lineTo(cx + r * .1f, cy - r);
            c.drawPath(body, p); ball(c, cx + r * .8f, cy + r * .7f, r * .35f, p);
        } else if (index == 16) { // Sprint: running figure.
            c.drawCircle(cx + r * .4f, cy - r * .9f, r * .23f, p);
            Path run = new Path(); run.moveTo(cx + r * .2f, cy - r * .45f); run.lineTo(cx - r * .25f, cy + r * .1f); run.lineTo(cx + r * .35f, cy + r * .45f); run.lineTo(cx + r * .55f, cy + r);
            run.moveTo(cx - r * .25f, cy + r * .1f); run.lineTo(cx - r * .9f, cy + r * .8f);
            run.moveTo(cx - r * .05f, cy - r * .3f); run.lineTo(cx + r * .7f, cy - r * .05f); run.moveTo(cx - r * .05f, cy - r * .3f); run.lineTo(cx - .8f * r, cy - r * .1f);
            c.drawPath(run, p);
        } else if (index == 0) { // Pass: ball with an arrow.
            ball(c, cx - r * .65f, cy + r * .1f, r * .48f, p);
            c.drawLine(cx + r * .05f, cy, cx + r, cy, p); c.drawLine(cx + r, cy, cx + r * .55f, cy - r * .4f, p);
            c.drawLine(cx + r, cy, cx + r * .55f, cy + r * .4f, p);
        } else {
            p.setStyle(Paint.Style.FILL);
            p.setTextAlign(Paint.Align.CENTER); p.setTextSize(r * 1.1f);
            c.drawText(buttonName(index), cx, cy - (p.ascent() + p.descent()) / 2f, p);
        }
        p.setStyle(Paint.Style.FILL);
    }

    // Circle with a cross inside.
    private void ball(Canvas c, float cx, float cy, float r, Paint p) {
        c.drawCircle(cx, cy, r, p);
        // An arm of 0.7·r keeps the cross inside the circle.
        float arm = r * .7f;
        c.drawLine(cx - arm, cy, cx + arm, cy, p);
        c.drawLine(cx, cy - arm, cx, cy + arm, p);
    }

    /**
     * Tracks a single pointer id. x and y are the thumb offset, scaled so the unit circle is full
     * deflection.
     */
    private final class Stick extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final int firstAxis; int pointer = -1; float x, y;
        Stick(Context context, int firstAxis) {
            super(context); this.firstAxis = firstAxis;
            setContentDescription(firstAxis == 0 ? "Movement analog stick" : "Skill move analog stick");
        }

        void release() {
            // Axes are zeroed only while connected. The thumb then recentres, and pointer −1 makes
            // it draw dimmed.
            if (ready) { axis(firstAxis, 0); axis(firstAxis + 1, 0); }
            pointer = -1; x = y = 0; invalidate();
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            if (editing) return editTouch(this, e);
            if (!ready) return false;
            int action = e.getActionMasked();
            // Only ACTION_DOWN captures a pointer id, so later moves follow that first finger. If
            // it disappears, findPointerIndex returns −1 and the stick releases.
            if (action == MotionEvent.ACTION_DOWN) pointer = e.getPointerId(0);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                release();
                return true;
            }
            int index = e.findPointerIndex(pointer);
            if (index < 0) { release(); return true; }
            // Full deflection is one third of the smaller side. Example: in a 300 px view the
            // radius is 99, and a touch at (250, 150) gives x ≈ 1.01, which is clamped to 1.
            float radius = Math.min(getWidth(), getHeight()) * .33f;
            x = (e.getX(index) - getWidth() / 2f) / radius;
            y = (e.getY(index) - getHeight() / 2f) / radius;
            float length = (float) Math.sqrt(x * x + y * y);
            if (length > 1f) { x /= length; y /= length; }
            // Dead zone of 0.12, then rescaled to the full range.
            float strength = length < .12f ? 0f : Math.min(1f, (length - .12f) / .88f);
            // Dividing by the length gives a unit direction, which is then scaled by strength. The
            // 1e-6 floor avoids dividing by zero at the centre, where strength is 0 anyway.
            // Example: a length of 0.56 along x sends (0.56 − 0.12) / 0.88 = 0.5.
            float normalizedLength = Math.max(1e-6f, Math.min(length, 1f));
            axis(firstAxis, x / normalizedLength * strength); axis(firstAxis + 1, y / normalizedLength * strength); invalidate();
            return true;
        }

        @Override protected void onDraw(Canvas c) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) - dp(3);
            p.setStyle(Paint.Style.FILL); p.setColor(0x35202523); c.drawCircle(cx, cy, r, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(1)); p.setColor(0xA0EDF0EA); c.drawCircle(cx, cy, r, p);
            p.setStyle(Paint.Style.FILL); p.setColor(pointer < 0 ? 0x708C9690 : 0xBBD7DED8);
            // The thumb travels at most 0.58·r from the centre and is drawn brighter while a
            // finger is held.
            c.drawCircle(cx + x * r * .58f, cy + y * r * .58f, r * .30f, p);
        }
    }

    private final class PadButton extends Button {
        final String label; final int index; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float sizeFactor = 1f;
        PadButton(Context context, String label, int index) {
            // The Button text is blank because onDraw draws the label or icon itself.
            super(context); this.label = label; this.index = index; setText("");
            setContentDescription(label + " · " + buttonName(index)); setTooltipText(label); setBackgroundColor(Color.TRANSPARENT);
            setMinHeight(0); setMinWidth(0); setPadding(0, 0, 0, 0);
            // performClick from onTouchEvent runs before setPressed(false), so this listener skips
            // that click. A click arriving while the button is not pressed sends a 90 ms down-up
            // pulse instead.
            setOnClickListener(v -> {
                if (editing) { showButtonSettings(PadButton.this); return; }
                if (!isPressed()) { send(index, true); handler.postDelayed(() -> send(index, false), 90); }
            });
        }
        void release() { send(index, false); setPressed(false); invalidate(); }
        @Override public boolean onTouchEvent(MotionEvent e) {
            if (editing) return editTouch(this, e);
            // Returning false on ACTION_DOWN while not connected means this gesture delivers no
            // further events to the button.
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                if (!ready) return false;
                send(index, true); setPressed(true); if (style == 2) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            } else if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                boolean click = e.getActionMasked() == MotionEvent.ACTION_UP; send(index, false); if (click) performClick(); setPressed(false);
            }
            invalidate(); return true;
        }
        @Override protected void onDraw(Canvas c) {
            // The radius is 27 dp scaled, capped to fit the view minus 1 dp. Example: at
            // controlScale 0.7 in a 48 dp view, the base is 18.9 dp and the cap is 23 dp, so r is
            // 18.9 dp.
            float w = getWidth(), h = getHeight(), base = dp(27 * controlScale * sizeFactor);
            float r = Math.min(base, Math.min(w, h) / 2f - dp(1));
            // Style 2 uses one colour for every button. The other styles colour face buttons 0–3
            // individually and use a neutral colour for the rest.
            int color = style == 2 ? 0xFFF1F2EE : index == 0 ? 0xFF8BD761 : index == 1 ? 0xFFF07468 :
                    index == 2 ? 0xFF72BDF2 : index == 3 ? 0xFFF0D365 : 0xFFE8EFEB;
            // Other buttons are drawn as a rounded rectangle 2r wide and 1.34r tall.
            boolean round = style == 2 || index <= 3;
            paint.setStyle(Paint.Style.FILL); paint.setColor(isPressed() ? 0xAA74847B : 0x55202523);
            if (round) c.drawCircle(w / 2f, h / 2f, r, paint); else c.drawRoundRect(w / 2f - r, h / 2f - r * .67f, w / 2f + r, h / 2f + r * .67f, dp(5), dp(5), paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(isFocused() ? 2 : 1)); paint.setColor(color);
            if (round) c.drawCircle(w / 2f, h / 2f, r, paint); else c.drawRoundRect(w / 2f - r, h / 2f - r * .67f, w / 2f + r, h / 2f + r * .67f, dp(5), dp(5), paint);
            paint.setStyle(Paint.Style.FILL); paint.setColor(color); paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            if (style == 2) {
                drawAction(c, index, w / 2f, h / 2f, r * .48f, paint);
            } else {
                // Labels longer than two characters use half the text size.
                paint.setTextSize(dp((label.length() > 2 ? 10 : 20) * controlScale * sizeFactor)); paint.setTextAlign(Paint.Align.CENTER);
                c.drawText(label, w / 2f, h / 2f - (paint.ascent() + paint.descent()) / 2f, paint);
            }
        }
    }

    /**
     * Returns whether the native input link is ready. retry keeps calling it until this returns
     * true.
     */
    private static native boolean connect();
    private static native void disconnect();
    private static native void button(int index, boolean down);
    private static native void axis(int index, float value);
}
