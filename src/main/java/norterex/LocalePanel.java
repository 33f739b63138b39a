/*
 * Shows the interface language as a combo of the system's choice (null) and each supported locale.
 * After createControl has filled the combo, apply reads the choice back and compares it with the
 * locale the page was built with. A locale set on the command line disables the combo and keeps
 * that locale.
 */
package norterex;

import java.util.Locale;
import java.util.Objects;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The "Language" page: the language of the user interface, used from the next start. */
final class LocalePanel implements Named {
    // The languages the user interface has texts for.
    private static final Locale[] LOCALES = {Locale.ENGLISH};

    @Nullable
    private final Locale locale;
    private final boolean overridden;
    private ComboField localeField;

    LocalePanel(@NotNull AppSettings settings, @Nullable Locale locale, @NotNull ErrorReporter owner) {
        this.locale = locale;
        // Read once here, so an override found at construction freezes the page for its whole
        // life.
        this.overridden = LocaleSettings.getOverride() != null;
    }

    @Override
    public String getTitle() {
        return "Language";
    }

    @Override
    @NotNull
    public Control createControl(@NotNull Composite parent) {
        final Composite composite = WidgetSetup.createComposite(parent);
        final SectionBuilder builder = SectionBuilder.create(composite);
        localeField = new ComboField("Language:", composite);
        // The null value stands for the system's language, and apply maps it back to null.
        localeField.addItem("Like the System", null);
        for (Locale item : LOCALES) {
            // Each locale is named in its own language, e.g. English as "English".
            localeField.addItem(item.getDisplayName(item), item);
        }
        localeField.select(locale);
        builder.add(localeField);
        if (overridden) {
            localeField.setEnabled(false);
            builder.add(WidgetSetup.createLabel("The language is set on the command line.", composite));
        }
        WrappedLabel.add("*) A changed language is used after a restart.", WrappedLabel.WIDTH, builder.gap(), composite);
        return composite;
    }

    /** Gives the chosen locale in {@code locale[0]} (null: the system's); a change asks for a restart. Whether it changed. */
    boolean apply(@NotNull ChangeFlag restartRequired, @NotNull Locale[] locale) {
        // With an override the combo was disabled, so the built-with locale comes back and the
        // restart flag is left untouched.
        if (overridden) {
            locale[0] = this.locale;
            return false;
        }
        // Any selection that is not a Locale, i.e. the system item, gives null.
        locale[0] = localeField.getSelected() instanceof Locale selected ? selected : null;
        final boolean changed = !Objects.equals(locale[0], this.locale);
        restartRequired.invoke(changed);
        return changed;
    }
}
