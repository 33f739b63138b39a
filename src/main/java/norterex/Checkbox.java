package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A check box of a dialog, placed in its button bar when the dialog is shown; it keeps its state before and after. */
public final class Checkbox {
    @NotNull
    private final WindowHandle dialog;
    @NotNull
    private final String text;
    // the index of the text's mnemonic character, -1 for none
    private final int mnemonic;
    private boolean selected;
    @Nullable
    private Button button;

    public Checkbox(@NotNull WindowHandle dialog, @NotNull String text, int mnemonic) {
        this.dialog = dialog;
        this.text = text;
        this.mnemonic = mnemonic;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        if (button != null && !button.isDisposed()) {
            button.setSelection(selected);
        }
    }

    /** Puts the check box into the dialog's button bar; the listener runs when the user ticks or unticks it. */
    @NotNull
    public Button addTo(@NotNull ButtonBar bar, @NotNull Runnable listener) {
        Check.check(bar.getControl().getShell() == dialog.getShell());
        button = bar.addCheckbox(mnemonic >= 0 && mnemonic < text.length() ? text.substring(0, mnemonic) + '&' + text.substring(mnemonic) : text);
        button.setSelection(selected);
        button.addListener(SWT.Selection, e -> {
            selected = button.getSelection();
            listener.run();
        });
        return button;
    }
}
