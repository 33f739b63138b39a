/*
 * Builds the theme page's combo box, preselected from the stored "theme" value, with "system" when
 * nothing is stored. apply writes the choice back and reads themeField, so createControl must have
 * run before apply.
 */
package norterex;

import java.util.Objects;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** The "Colors" page: the colour theme of the windows ("general.theme": system, light or dark), used from the next start. */
final class ColorPanel implements Named {
    @NotNull
    private final GeneralSettings settings;
    private ComboField themeField;

    ColorPanel(@NotNull AppSettings settings) {
        this.settings = settings.getGeneralSettings();
    }

    @Override
    public String getTitle() {
        return "Colors";
    }

    @Override
    @NotNull
    public Control createControl(@NotNull Composite parent) {
        final Composite composite = WidgetSetup.createComposite(parent);
        final SectionBuilder builder = SectionBuilder.create(composite);
        themeField = new ComboField("Theme:", composite);
        themeField.addItem("Like the System", "system");
        themeField.addItem("Light", "light");
        themeField.addItem("Dark", "dark");
        // With no stored value, the combo box shows "system".
        themeField.select(Objects.requireNonNullElse(settings.getString("theme"), "system"));
        builder.add(themeField);
        WrappedLabel.add("*) A changed theme is used after a restart.", WrappedLabel.WIDTH, builder.gap(), composite);
        return composite;
    }

    void apply() {
        final Object theme = themeField.getSelected();
        // Choosing "system" removes the stored value by writing null, so a missing value and
        // "system" both mean following the system.
        settings.setString("theme", theme != null && !"system".equals(theme) ? theme.toString() : null);
    }
}
