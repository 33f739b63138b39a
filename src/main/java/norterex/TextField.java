/*
 * A composite holding an optional label and a bordered single-line entry that takes the rest of
 * the row. Callers build it with create, size the entry with setWidthHint, and read or set its
 * value; enabling and mnemonic binding reach the label as well.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A single-line text entry of a settings page, with its label in front when it has one. */
public final class TextField extends Composite {
    @Nullable
    private final Label label;
    private final Text text;

    private TextField(@Nullable String label, @NotNull Composite parent) {
        super(parent, SWT.NONE);
        // Two columns when there is a label, so it sits left of the entry; zero margins keep the
        // field in line with the other rows of the page.
        final GridLayout layout = new GridLayout(label != null ? 2 : 1, false);
        layout.marginWidth = layout.marginHeight = 0;
        setLayout(layout);
        if (label != null) {
            this.label = new Label(this, SWT.NONE);
            this.label.setText(label);
        }
        else {
            this.label = null;
        }
        text = new Text(this, SWT.SINGLE | SWT.BORDER);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    }

    @NotNull
    public static TextField create(@Nullable String label, @NotNull Composite parent) {
        return new TextField(label, parent);
    }

    /** Makes the entry as wide as the given number of average characters. */
    public void setWidthHint(int chars) {
        // The GC measures the entry's own font; the pixel width is the average character width
        // times chars, rounded up (7.2 px × 4 = 28.8, so 29), and the GC is disposed because it
        // holds a native resource.
        final GC gc = new GC(text);
        ((GridData) text.getLayoutData()).widthHint = (int) Math.ceil(gc.getFontMetrics().getAverageCharacterWidth() * chars);
        gc.dispose();
    }

    @NotNull
    public String getText() {
        return text.getText();
    }

    public void setText(@Nullable String value) {
        // Null is shown as an empty entry, since SWT's Text.setText rejects null.
        text.setText(value != null ? value : "");
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The label and the entry are set as well, so each takes the enabled state along with the
        // composite.
        super.setEnabled(enabled);
        if (label != null) {
            label.setEnabled(enabled);
        }
        text.setEnabled(enabled);
    }

    public void bindTo(@NotNull Mnemonics mnemonics) {
        // Only the label can carry a mnemonic, so a field without one adds nothing.
        if (label != null) {
            mnemonics.add(label);
        }
    }
}
