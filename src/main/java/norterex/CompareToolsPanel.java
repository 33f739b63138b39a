/*
 * Builds the Compare Tools preferences page. createControl shows a hint label and a multi-line
 * text field filled with the stored "list" setting. apply writes the field's text back, stripped
 * at both ends. apply reads the field that createControl makes, so createControl must run first.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

/** The "Compare Tools" page: the external programs that compare files of a name pattern, one "pattern=command" a line ("general.compareTools.list"). */
final class CompareToolsPanel implements Named {
    @NotNull
    private final SettingsGroup settings;
    private final int maxWidth;
    /**
     * Set by createControl and null until then, so calling apply earlier throws a
     * NullPointerException.
     */
    private Text text;

    CompareToolsPanel(@NotNull SettingsGroup settings, int maxWidth, @NotNull ErrorReporter owner) {
        this.settings = settings;
        this.maxWidth = maxWidth;
    }

    @Override
    public String getTitle() {
        return "Compare Tools";
    }

    @Override
    @NotNull
    public Control createControl(@NotNull Composite parent) {
        final Composite composite = WidgetSetup.createComposite(parent);
        final SectionBuilder builder = SectionBuilder.create(composite);
        WrappedLabel.add("One tool a line: a file name pattern, '=', the command line with ${left} and ${right}, e.g. *.png=/usr/bin/compare ${left} ${right}", maxWidth, builder, composite);
        text = new Text(composite, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        // A missing setting shows as an empty field.
        text.setText(String.valueOf(java.util.Objects.requireNonNullElse(settings.getString("list"), "")));
        // The builder sets the GridData that the two size hints below cast and adjust, so it must
        // run before them.
        builder.add(text);
        ((GridData) text.getLayoutData()).heightHint = 150;
        ((GridData) text.getLayoutData()).widthHint = maxWidth;
        return composite;
    }

    void apply() {
        // Stripping drops blank lines and whitespace at both ends, so the stored list has no
        // trailing newline.
        settings.setString("list", text.getText().strip());
    }
}
