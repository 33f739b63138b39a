package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A labelled message field of a dialog (e.g. a merge message): the text, the messages entered before to pick from, and
 * Reset back to the default message. A blank message is refused.
 */
public final class MessageEditor implements CheckedEditor {
    @NotNull
    private final String label;
    @NotNull
    private final MessageHistory history;
    @Nullable
    private Text text;
    @Nullable
    private Button reset;
    @Nullable
    private Runnable resetHandler;
    @NotNull
    private String initialText = "";

    private MessageEditor(@NotNull String label, @NotNull MessageHistory history) {
        this.label = label;
        this.history = history;
    }

    /** A message field of the repository's dialog, offering the history's messages. */
    @NotNull
    public static MessageEditor create(@NotNull String label, @NotNull ConversationRef repository, @NotNull MessageHistory history,
                                       @NotNull ErrorReporter errorReporter) {
        return new MessageEditor(label, history);
    }

    /**
     * The field's controls: label, history choice, text and Reset.
     *
     * @param mnemonics where the label's mnemonic goes, if anywhere
     * @param singleLine a one-line field rather than a multi-line one
     */
    @NotNull
    public Control createControl(@Nullable Mnemonics mnemonics, boolean singleLine, @NotNull Composite parent) {
        final Composite panel = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = layout.marginHeight = 0;
        panel.setLayout(layout);
        final Label caption = new Label(panel, SWT.NONE);
        caption.setText(label + ":");
        final Combo recent = new Combo(panel, SWT.READ_ONLY);
        recent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        history.getMessages().forEach(message -> recent.add(message.lines().findFirst().orElse(message)));
        recent.setEnabled(recent.getItemCount() > 0);
        final Text field = new Text(panel, SWT.BORDER | (singleLine ? SWT.SINGLE : SWT.MULTI | SWT.WRAP | SWT.V_SCROLL));
        final GridData fieldData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        fieldData.heightHint = singleLine ? SWT.DEFAULT : 80;
        field.setLayoutData(fieldData);
        field.setText(initialText);
        recent.addListener(SWT.Selection, e -> field.setText(history.getMessages().get(recent.getSelectionIndex())));
        final Button resetButton = new Button(panel, SWT.PUSH);
        resetButton.setText("Reset");
        resetButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 2, 1));
        resetButton.setEnabled(resetHandler != null);
        resetButton.addListener(SWT.Selection, e -> {
            if (resetHandler != null) {
                resetHandler.run();
            }
        });
        if (mnemonics != null) {
            mnemonics.add(resetButton);
        }
        text = field;
        reset = resetButton;
        return panel;
    }

    @NotNull
    public String getText() {
        return text != null ? text.getText() : initialText;
    }

    public void setText(@NotNull String message) {
        if (text != null) {
            text.setText(message);
        } else {
            initialText = message;
        }
    }

    /** The message the field starts with. */
    public void setInitialText(@Nullable String message) {
        setText(message != null ? message : "");
    }

    /** Reset puts the field back as the handler says. */
    public void setResetHandler(@NotNull Runnable handler) {
        resetHandler = handler;
        if (reset != null) {
            reset.setEnabled(true);
        }
    }

    /** Puts the entered message into the history. */
    public void rememberMessage() {
        history.add(getText().strip());
    }

    /** The checker validates the field as one of the dialog's checked inputs. */
    public void addValidator(@NotNull EditorCheckRegistry validator, @NotNull EditorChecker checker) {
        validator.registerCheckingEditor(this, checker);
    }

    public void addModifyListener(@NotNull Listener listener) {
        Check.notNull(text).addListener(SWT.Modify, listener);
    }

    public void setEnabled(boolean enabled) {
        if (text != null) {
            text.setEnabled(enabled);
            Check.notNull(reset).setEnabled(enabled && resetHandler != null);
        }
    }

    /** Why the message can't be taken: "" for a blank one (nothing to say); null if it can. */
    @Nullable
    public String getValidationError() {
        return getText().isBlank() ? "" : null;
    }
}
