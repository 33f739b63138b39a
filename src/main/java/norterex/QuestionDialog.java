package norterex;

import java.util.List;
import java.util.function.IntConsumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A question answered with one of several buttons (made by {@link DialogFactory#createQuestion}). The last button is
 * the Cancel button and answers {@link Task#CANCEL}, as closing the dialog does; the others answer their index.
 */
final class QuestionDialog extends BaseDialog {
    @NotNull
    private final List<String> buttonLabels;
    private final int defaultIndex;

    QuestionDialog(@NotNull String id, @NotNull String title, @NotNull String question, @Nullable String hint,
                   @NotNull List<String> buttonLabels, int defaultIndex, @NotNull ErrorReporter reporter) {
        super(SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL, id, title, reporter);
        this.buttonLabels = List.copyOf(buttonLabels);
        this.defaultIndex = defaultIndex;
        setHeading(question);
        setMessage(hint);
    }

    /** Shows the dialog; the listener gets the answer. */
    void onResult(@NotNull IntConsumer listener) {
        show(listener);
    }

    @Nullable
    @Override
    protected Image getImage() {
        return Display.getDefault().getSystemImage(SWT.ICON_QUESTION);
    }

    @Override
    protected void createButtons(@NotNull ButtonBar bar) {
        final int cancel = buttonLabels.size() - 1;
        setCancelButton(bar.addButton(new DialogAction(this, buttonLabels.get(cancel), Task.CANCEL), ButtonRole.CANCEL));
        for (int i = 0; i < cancel; i++) {
            bar.addButton(new DialogAction(this, buttonLabels.get(i), i), i == defaultIndex ? ButtonRole.AFFIRMATION : ButtonRole.AFFIRMATION_DANGEROUS);
        }
    }
}
