/*
 * Lets the user edit a commit message in a wrapped, spell-checked field that starts from the
 * supplier's value or empty. Typed text is mirrored into a field on every change, and OK hands it
 * to the editor's commands for cleaning. The dialog closes only when the commands accept the text.
 * Read the result with getMessage only after the dialog closed with OK.
 */
package norterex;

import java.util.function.Supplier;

import com.miratra.norterex.AppContext;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Edits a commit's message (spell checked as the commit pane's); OK takes it once the editor's commands accept it. */
final class EditMessageDialog extends AbstractInputDialog {
    @NotNull
    private final EditCommands commands;
    @NotNull
    private final AppContext context;
    @NotNull
    private final ErrorReporter dialogs;
    /**
     * Starts as the supplier's value and then follows the field with line ends turned into LF; OK
     * passes this value to the commands.
     */
    @NotNull
    private String text;
    /**
     * Stays null until OK was pressed with a message the commands accepted.
     */
    @Nullable
    private String message;

    EditMessageDialog(@NotNull String taskLabel, @NotNull EditCommands commands, @Nullable Supplier supplier, @NotNull AppContext context,
                      @NotNull ErrorReporter dialogs) {
        super(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.PRIMARY_MODAL, "sgHistoryEditMessage", taskLabel, "Enter the commit's new message.", dialogs);
        setTitle(taskLabel);
        this.commands = commands;
        this.context = context;
        this.dialogs = dialogs;
        this.text = supplier != null ? String.valueOf(supplier.get()) : "";
    }

    /** The accepted message (cleaned), once OK was pressed. */
    @NotNull
    String getMessage() {
        // Only okPressed sets the message, and only after acceptance, so a dialog that was
        // cancelled or is still open has none.
        return Check.notNull(message);
    }

    @NotNull
    @Override
    protected Control createContents(@NotNull Composite parent) {
        final Composite area = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout(1, false);
        // Zero margins let the field take the whole area.
        layout.marginWidth = layout.marginHeight = 0;
        area.setLayout(layout);
        final StyledText field = WidgetSetup.styledText(area, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
        field.setText(text);
        final GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.widthHint = 520;
        // The initial height fits ten lines of the field's font.
        data.heightHint = field.getLineHeight() * 10;
        field.setLayoutData(data);
        // CRLF becomes LF, so "a\r\nb" is kept as "a\nb".
        field.addListener(SWT.Modify, e -> text = field.getText().replace("\r\n", "\n"));
        SpellChecker.install(field, context.getConfig().getSpellCheckSettings(), context.getDataDirectory(), dialogs);
        return area;
    }

    @Override
    protected void okPressed() {
        // A null result means the commands already warned about an empty message; the dialog then
        // stays open because super.okPressed is not called.
        final String accepted = commands.accept(text);
        if (accepted != null) {
            message = accepted;
            super.okPressed();
        }
    }
}
