/*
 * Two GPU profiles: each label is shown in lists through toString, and each flag becomes a
 * renderer launch argument.
 */
package org.ellelor.android.preview;

public enum GpuProfile {
    MALI("Mali · limited compatibility", false),
    ADRENO("Snapdragon / Adreno · experimental, unverified", true);

    public final String label;
    public final boolean requireVertexStores;

    GpuProfile(String label, boolean requireVertexStores) {
        this.label = label;
        this.requireVertexStores = requireVertexStores;
    }

    @Override public String toString() { return label; }
    public String vertexStoresArgument() {
        // Example: the second constant produces the argument ending in "=true".
        return "--vulkan_require_vertex_pipeline_stores_and_atomics=" + requireVertexStores;
    }

    public static GpuProfile fromName(String name) {
        // Matches the constant name exactly and case-sensitively; null never matches, so it also
        // falls back.
        for (GpuProfile profile : values()) if (profile.name().equals(name)) return profile;
        // Unknown names fall back to MALI.
        return MALI;
    }
}
