/*
 * Chooses a display string from a SISLocatedText by language. getText tries the device language,
 * then a configurable second locale (US by default), then any available value. The per-Locale
 * methods look up one exact locale with no fallback.
 */
package de.dalnovan.sisframework.utils;

import de.dalnovan.sisframework.data.SISLocatedText;

import java.util.Locale;

public final class SISTextUtils {

    private static final Locale DEFAULT_LOCALE = Locale.US;
    /**
     * Captured once when the class loads, so later changes to the default locale are not seen.
     */
    private static final Locale DEVICE_LOCALE = Locale.getDefault();

    private static Locale mSecondLocale = DEFAULT_LOCALE;

    private SISTextUtils() {
    }

    public static void setSecondLocale(Locale secondLocal) {
        mSecondLocale = secondLocal;
    }

    public static Locale getSecondLocale() {
        return mSecondLocale;
    }

    public static String getText(SISLocatedText locatedText) {
        if (locatedText == null) {
            return null;
        }
        String result = locatedText.get(DEVICE_LOCALE.getLanguage());
        Locale secondLocale = mSecondLocale;
        // Both fallbacks depend on a second locale; after setSecondLocale(null), a missing
        // device-language text returns null.
        if (result == null && secondLocale != null) {
            result = locatedText.get(secondLocale.getLanguage());
            if (result == null) {
                // fall back to the first available text
                for (String text : locatedText.values()) {
                    result = text;
                    break;
                }
            }
        }
        return result;
    }

    public static String getTextForLocale(SISLocatedText locatedText, Locale locale) {
        if (locatedText != null) {
            return locatedText.get(locale);
        }
        return null;
    }

    public static boolean hasTextForLocale(SISLocatedText locatedText, Locale locale) {
        if (locatedText != null && locatedText.get(locale) != null) {
            return true;
        }
        return false;
    }

}
