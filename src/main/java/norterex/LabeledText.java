package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A single-line text entry of a form with its label in front; its input is its value (null while empty). */
public final class LabeledText extends Composite implements FieldEditor, ValueEditor {
    @NotNull
    private final String label;
    private final Label labelControl;
    private final Text text;

    private LabeledText(@NotNull String label, @NotNull Composite parent) {
        super(parent, SWT.NONE);
        this.label = label;
        final GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = layout.marginHeight = 0;
        setLayout(layout);
        labelControl = new Label(this, SWT.NONE);
        labelControl.setText(label);
        text = new Text(this, SWT.SINGLE | SWT.BORDER);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    }

    @NotNull
    public static LabeledText create(@NotNull String label, @NotNull Composite parent) {
        return new LabeledText(label, parent);
    }

    /** The text as entered; null while the entry is empty. */
    @Nullable
    public String getText() {
        return text.getText().isEmpty() ? null : text.getText();
    }

    public void setText(@Nullable String value) {
        text.setText(value != null ? value : "");
    }

    @NotNull
    public Text getTextControl() {
        return text;
    }

    @Override
    @Nullable
    public String getValue() {
        final String value = text.getText().trim();
        return value.isEmpty() ? null : value;
    }

    /** An empty entry takes the text the settings keep for its label. */
    public void loadFrom(@NotNull Settings settings) {
        if (text.getText().isEmpty()) {
            setText(Settings.getString("labeledText." + label, null));
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        labelControl.setEnabled(enabled);
        text.setEnabled(enabled);
    }
}
