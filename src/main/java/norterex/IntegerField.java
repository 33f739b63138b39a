package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

/** A labelled field for a whole number between a minimum and a maximum. */
final class IntegerField extends Composite implements CheckedEditor {
    @NotNull
    private final String label;
    private final int min;
    private final int max;
    private final Text text;

    IntegerField(@NotNull String label, @NotNull Composite parent, int min, int max) {
        super(parent, SWT.NONE);
        this.label = label;
        this.min = min;
        this.max = max;
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = layout.marginHeight = 0;
        setLayout(layout);
        new Label(this, SWT.NONE).setText(label);
        text = new Text(this, SWT.BORDER | SWT.RIGHT);
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        data.widthHint = 80;
        text.setLayoutData(data);
    }

    /** The field, for placing it and for the dialog's input checks. */
    @NotNull
    IntegerField getEditor() {
        return this;
    }

    void setValue(int value) {
        text.setText(String.valueOf(value));
    }

    /** The number entered; call {@link #validate} first. */
    int getValue() {
        return Integer.parseInt(text.getText().strip());
    }

    /** Throws with the message to show if the text is no number within the bounds. */
    void validate() throws ConfigException {
        long value;
        try {
            value = Long.parseLong(text.getText().strip());
        } catch (NumberFormatException e) {
            value = Long.MIN_VALUE;
        }
        if (value < min || value > max) {
            throw new ConfigException(text, "integerField", label + " must be a number from " + min + " to " + max + ".", null);
        }
    }
}
