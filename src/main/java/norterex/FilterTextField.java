/*
 * Wraps an SWT Text so callers can read and replace the search string and get a plain callback on
 * each change.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

/**
 * The search text of a filter field.
 */
public final class FilterTextField {
    @NotNull
    final Text text;

    FilterTextField(@NotNull Text text) {
        this.text = text;
    }

    @NotNull
    String getText() {
        return text.getText();
    }

    void setText(@NotNull String value) {
        text.setText(value);
    }

    void addChangeListener(@NotNull Runnable listener) {
        // Runs on every Modify event, and SWT also sends one when setText changes the text.
        text.addListener(SWT.Modify, e -> listener.run());
    }
}
