/*
 * Maps menu positions to language IDs and frame rates, sending any out-of-range position to index
 * 0, and caps a frame rate by thermal status.
 */
package org.ellelor.android.preview;

import android.os.PowerManager;

public final class GameOptions {
    public static final String[] LANGUAGES = {
            "English", "Spanish", "French", "German", "Italian"
    };
    /**
     * Parallel to LANGUAGES: position 1 (Spanish) yields ID 5.
     */
    private static final int[] LANGUAGE_IDS = {1, 5, 4, 3, 6};
    public static final String[] FRAME_LABELS = {
            "30 FPS · balanced", "20 FPS · lower power use", "60 FPS · higher power use"
    };
    /**
     * Parallel to FRAME_LABELS: position 0, the default, yields 30.
     */
    private static final int[] FRAME_LIMITS = {30, 20, 60};

    private GameOptions() {}

    public static int languageId(int selection) {
        return LANGUAGE_IDS[valid(selection, LANGUAGE_IDS.length)];
    }

    public static int frameLimit(int selection) {
        return FRAME_LIMITS[valid(selection, FRAME_LIMITS.length)];
    }

    /**
     * Example: valid(3, 3) and valid(-1, 3) both return 0, while valid(2, 3) returns 2.
     */
    public static int valid(int selection, int count) {
        return selection < 0 || selection >= count ? 0 : selection;
    }

    /** Caps the requested frame rate by the Android thermal status. */
    public static int thermalLimit(int requested, int thermalStatus) {
        // Example: a request of 60 becomes 15 at severe or worse and 20 at moderate, and lower
        // requests pass through unchanged.
        if (thermalStatus >= PowerManager.THERMAL_STATUS_SEVERE) return Math.min(requested, 15);
        if (thermalStatus >= PowerManager.THERMAL_STATUS_MODERATE) return Math.min(requested, 20);
        return requested;
    }
}
