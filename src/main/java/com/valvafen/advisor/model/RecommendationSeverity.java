/*
 * Severity labels kept as plain strings, plus a normalizer that maps free-form input onto one of
 * them.
 */
package com.valvafen.advisor.model;

import java.util.Locale;

public final class RecommendationSeverity {

    public static final String CRITICAL = "CRITICAL";
    public static final String IMPORTANT = "IMPORTANT";
    public static final String INFO = "INFO";

    private RecommendationSeverity() {
    }

    /**
     * Null, blank and unrecognized input all become CRITICAL, the highest level. The CRITICAL test
     * runs first, on letters only. For example, " crit-ical " gives CRITICAL, "Imp." gives
     * IMPORTANT, "info: disk" gives INFO and "warning" gives CRITICAL.
     */
    public static String normalize(String raw) {
        if (raw == null || raw.isBlank()) {
            return CRITICAL;
        }
        var upper = raw.trim().toUpperCase(Locale.ROOT);
        var lettersOnly = upper.replaceAll("[^A-Z]", "");
        // Tolerates common misspellings of CRITICAL
        if (lettersOnly.startsWith("CRIT") || lettersOnly.startsWith("CRT")
                || lettersOnly.contains("CRITT")
                || "CRITTCAL".equals(lettersOnly)
                || "CRITTICAL".equals(lettersOnly)) {
            return CRITICAL;
        }
        if (upper.startsWith("IMP") || upper.contains("IMPORTANT")) {
            return IMPORTANT;
        }
        if (upper.startsWith("INFO")) {
            return INFO;
        }
        return CRITICAL;
    }
}
