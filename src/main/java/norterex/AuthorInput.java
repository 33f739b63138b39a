/*
 * Asks for a commit's new author. Each field's modify listener copies its text into the name or
 * email field. A registered check throws ValidationException while either value is blank, and
 * getAuthor returns the current pair.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

/** Asks for a commit's new author: name and email address, filled with the present ones; OK while both are given. */
final class AuthorInput extends AbstractInputDialog {
    /**
     * Starts as the given value and follows every edit, so getAuthor returns the last typed text.
     */
    @NotNull
    private String name;
    @NotNull
    private String email;

    AuthorInput(@NotNull String name, @NotNull String email, @NotNull ErrorReporter errorReporter) {
        super(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.PRIMARY_MODAL, "sgHistoryEditAuthor", "Edit Author",
              "Enter the commit's new author. The commits above it are written again.", errorReporter);
        setTitle("Edit Author");
        this.name = name;
        this.email = email;
    }

    /** The name (first) and email address (second) as typed. */
    @NotNull
    ChangeBatch<String, String> getAuthor() {
        return new ChangeBatch<>(name, email);
    }

    @NotNull
    @Override
    protected Control createContents(@NotNull Composite parent) {
        final Composite area = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = layout.marginHeight = 0;
        area.setLayout(layout);
        final Text nameField = createField(area, "Name:", name);
        nameField.addModifyListener(e -> name = nameField.getText());
        // The base dialog's modifyListener is added after the updater; SWT calls listeners in the
        // order they were added, so the field already holds the new text when it runs.
        nameField.addModifyListener(modifyListener);
        final Text emailField = createField(area, "Email:", email);
        emailField.addModifyListener(e -> email = emailField.getText());
        emailField.addModifyListener(modifyListener);
        // The check reads the name and email fields, not the editor it is given. Text of only
        // spaces counts as blank, so "  " fails.
        getEditorChecks().registerCheckingEditor(new CheckedEditor() {
        }, editor -> {
            if (name.isBlank() || email.isBlank()) {
                throw new ValidationException();
            }
        });
        return area;
    }

    @NotNull
    private Text createField(@NotNull Composite area, @NotNull String label, @NotNull String value) {
        // The label and the text field each take one cell of the two-column grid, so every call
        // adds one row.
        new Label(area, SWT.NONE).setText(label);
        final Text field = new Text(area, SWT.BORDER | SWT.SINGLE);
        field.setText(value);
        final GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // The width hint of 320 pixels sets the field's preferred width; it still fills the column
        // when the dialog is resized.
        data.widthHint = 320;
        field.setLayoutData(data);
        return field;
    }
}
