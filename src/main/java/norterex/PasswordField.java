/*
 * Builds a captioned, masked, single-line text field for secrets. The caption gets a trailing
 * colon, and both the label and the text are created directly in the given parent, so the parent's
 * layout places them.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A labelled text field that hides what is typed. */
public final class PasswordField implements CheckedEditor {
    final Label label;
    final Text text;
    /**
     * The field's width in pixels. It stays SWT.DEFAULT until setWidthInChars computes it.
     */
    int widthHint = SWT.DEFAULT;

    public PasswordField(@NotNull String label, @NotNull Composite parent) {
        this.label = new Label(parent, SWT.NONE);
        this.label.setText(label + ":");
        this.text = new Text(parent, SWT.BORDER | SWT.PASSWORD | SWT.SINGLE);
    }

    public void setWidthInChars(int chars) {
        // The GC is made on the text so that it measures with the field's own font, and it is
        // disposed in the finally block because it holds a native resource.
        final GC gc = new GC(text);
        try {
            // The width is rounded up, so an average character width of 6.4 and 10 chars gives 64,
            // and 6.45 gives 65.
            widthHint = (int) Math.ceil(gc.getFontMetrics().getAverageCharacterWidth() * chars);
        } finally {
            gc.dispose();
        }
    }

    public void addModifyListener(@NotNull ModifyListener listener) {
        text.addModifyListener(listener);
    }

    /** The typed text, or null if nothing was typed. */
    @Nullable
    public String getValue() {
        final String value = text.getText();
        // An empty field counts as no value, unlike getText, which returns the empty string as is.
        return value.isEmpty() ? null : value;
    }

    @NotNull
    public String getText() {
        return text.getText();
    }

    public boolean setFocus() {
        return text.setFocus();
    }
}
