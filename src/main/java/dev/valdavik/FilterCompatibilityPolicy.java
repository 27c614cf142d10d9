package dev.valdavik;

/** Decides when the optional AE2 filter checks apply. */
public final class FilterCompatibilityPolicy {
    /** A null or blank version means AE2 is not loaded. */
    public static boolean supportsAe2Version(String version) {
        return version != null && !version.isBlank();
    }

    private FilterCompatibilityPolicy() {}
}
