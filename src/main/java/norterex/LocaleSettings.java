package norterex;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/** The language of the user interface: the "ui.locale" key of the low-level properties, overridden by the system property. */
final class LocaleSettings {
    static final String LOCALE_KEY = "ui.locale";

    private LocaleSettings() {
    }

    /** The locale the command line or system property set, which the Preferences can't change. */
    @Nullable
    static Locale getOverride() {
        return parse(System.getProperty("norterex.locale"));
    }

    /** "de_DE" to a locale; null for none. */
    @Nullable
    static Locale parse(@Nullable String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return Locale.forLanguageTag(value.trim().replace('_', '-'));
    }

    @Nullable
    static String format(@Nullable Locale locale) {
        return locale != null ? locale.toLanguageTag() : null;
    }
}
