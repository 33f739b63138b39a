package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Shows the answer of an LLM to an Ask AI question, with a warning about the question if there is one. */
final class AskAiResultDialog extends BaseDialog {
    private final @NotNull String result;

    AskAiResultDialog(@NotNull String title, @NotNull String result, @Nullable String warning, @NotNull GitContext context,
                      @NotNull ErrorReporter errorReporter) {
        super(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.PRIMARY_MODAL, "sgAiAskResult", title, errorReporter);
        this.result = result;
        setMessage(warning);
    }

    @NotNull
    @Override
    protected Control createContent(@NotNull Composite parent) {
        // in a box of its own: the dialog lays out the returned control without size hints
        final Composite box = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = layout.marginHeight = 0;
        box.setLayout(layout);
        final Text text = new Text(box, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
        text.setText(result);
        final GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.widthHint = 600;
        data.heightHint = 400;
        text.setLayoutData(data);
        return box;
    }

    @Override
    protected void createButtons(@NotNull ButtonBar bar) {
        setCancelButton(bar.addButton(new DialogAction(this, DisplayHelper.getCloseText(), Task.CANCEL), ButtonRole.AFFIRMATION));
    }
}
