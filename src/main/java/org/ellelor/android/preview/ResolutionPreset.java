/*
 * Lists the internal render sizes, each with a display label that toString returns for spinners;
 * fromName maps a stored name back to its preset and falls back to NATIVE for unknown or null
 * names.
 */
package org.ellelor.android.preview;

/** User-facing internal resolution presets. */
public enum ResolutionPreset {
    NATIVE("Native · 1280 × 720", 1280, 720),
    LOW_540("540p · 960 × 540 · experimental", 960, 540),
    LOW_480("480p · 854 × 480 · experimental", 854, 480);

    public final String label;
    public final int width, height;

    ResolutionPreset(String label, int width, int height) {
        this.label = label;
        this.width = width;
        this.height = height;
    }

    public static ResolutionPreset fromName(String name) {
        for (ResolutionPreset preset : values()) if (preset.name().equals(name)) return preset;
        return NATIVE;
    }

    @Override public String toString() { return label; }
}
