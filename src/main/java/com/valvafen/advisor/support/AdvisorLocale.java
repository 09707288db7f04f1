/*
 * Picks the reply locale from an explicit language parameter, else the first Accept-Language
 * entry, else German.
 */
package com.valvafen.advisor.support;

import java.util.Locale;

public final class AdvisorLocale {

    private AdvisorLocale() {
    }

    public static Locale resolve(String langParam, String acceptLanguage) {
        if (langParam != null && !langParam.isBlank()) {
            return parse(langParam);
        }
        if (acceptLanguage != null && !acceptLanguage.isBlank()) {
            // Only the first comma-separated entry counts: "en;q=0.9,ru" gives English by prefix,
            // while ",en" leaves a blank tag and falls back to German.
            String tag = acceptLanguage.split(",")[0].trim();
            if (!tag.isBlank()) {
                return parse(tag);
            }
        }
        return Locale.forLanguageTag("de");
    }

    public static Locale parse(String lang) {
        String normalized = lang.trim().toLowerCase(Locale.ROOT);
        // Prefix match, so "en-GB" becomes English and an unlisted code such as "fr" becomes
        // German.
        if (normalized.startsWith("en")) {
            return Locale.ENGLISH;
        }
        if (normalized.startsWith("ru")) {
            return Locale.forLanguageTag("ru");
        }
        return Locale.forLanguageTag("de");
    }
}
