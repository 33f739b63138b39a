package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks for a text (a stash message, a new name, ignore patterns) under a heading and a message, with an optional check
 * box; OK is enabled while the text is not blank, unless blank text is allowed. Read the input once it is closed with OK.
 */
public final class TextInputDialog extends AbstractInputDialog {
    @NotNull
    private final String initialText;
    private final boolean multiLine;
    private final boolean blankAllowed;
    @Nullable
    private final String optionLabel;
    private String text;
    private boolean optionSelected;

    /** A dialog confirmed with OK. */
    public TextInputDialog(@NotNull String key, @NotNull String title, @NotNull String heading, @NotNull String message,
                           @NotNull String initialText, boolean multiLine, boolean blankAllowed, @Nullable String optionLabel,
                           @NotNull ErrorReporter errorReporter) {
        this(key, title, heading, message, initialText, multiLine, blankAllowed, optionLabel, "OK", errorReporter);
    }

    /** A dialog confirmed with the button labelled {@code confirmLabel} (BaseDialog.setOkButtonLabel doesn't reach an input dialog's button). */
    public TextInputDialog(@NotNull String key, @NotNull String title, @NotNull String heading, @NotNull String message,
                           @NotNull String initialText, boolean multiLine, boolean blankAllowed, @Nullable String optionLabel,
                           @NotNull String confirmLabel, @NotNull ErrorReporter errorReporter) {
        super(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.PRIMARY_MODAL, key, heading, message, errorReporter);
        setTitle(title);
        getOkButton().setText(confirmLabel);
        this.initialText = initialText;
        this.multiLine = multiLine;
        this.blankAllowed = blankAllowed;
        this.optionLabel = optionLabel;
        this.text = initialText;
    }

    /** The text as typed (for several lines, with "\n" between them). */
    @NotNull
    public String getText() {
        return text;
    }

    public boolean isOptionSelected() {
        return optionSelected;
    }

    @NotNull
    @Override
    protected Control createContents(@NotNull Composite parent) {
        final Composite area = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = layout.marginHeight = 0;
        area.setLayout(layout);
        final Text field = new Text(area, multiLine ? SWT.BORDER | SWT.MULTI | SWT.V_SCROLL : SWT.BORDER | SWT.SINGLE);
        field.setText(initialText);
        final GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.widthHint = 380;
        if (multiLine) {
            data.heightHint = field.getLineHeight() * 5;
        }
        field.setLayoutData(data);
        getEditorChecks().registerCheckingEditor(new CheckedEditor() {
        }, editor -> {
            if (!blankAllowed && field.getText().isBlank()) {
                throw new ValidationException();
            }
        });
        field.addModifyListener(e -> text = field.getText().replace("\r\n", "\n"));
        field.addModifyListener(modifyListener);
        if (optionLabel != null) {
            final Button option = new Button(area, SWT.CHECK);
            option.setText(optionLabel);
            option.addListener(SWT.Selection, e -> optionSelected = option.getSelection());
        }
        field.selectAll();
        return area;
    }
}
