/*
 * Checks, without AE2 present, that a null or empty version string keeps the AE2 filter checks
 * off, and throws AssertionError otherwise.
 */
package dev.valdavik;

/** Checks the AE2 compatibility policy without AE2 itself. */
public final class FilterCompatibilityPolicyGameChecks {
    public static void run() {
        if (FilterCompatibilityPolicy.supportsAe2Version(null) || FilterCompatibilityPolicy.supportsAe2Version("")) {
            throw new AssertionError("An absent AE2 never enables the AE2 filter checks");
        }
    }

    private FilterCompatibilityPolicyGameChecks() {}
}
