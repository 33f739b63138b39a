/*
 * Builds a composite row of a label, a text field and a push button whose click opens a popup menu
 * from an action that is set later. Text reads and writes go to the text field, and enabling or
 * disabling the row reaches all three children.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A labelled text entry with a button whose menu offers variables to put into the text. */
public final class VariableTextField extends Composite {
    private final Label label;
    private final TextField textField;
    private final Button variablesButton;
    @Nullable
    private Action variableAction;

    public VariableTextField(@NotNull String label, @NotNull String buttonLabel, @NotNull Composite parent) {
        super(parent, SWT.NONE);
        // Three columns in creation order: label, text field, button; zero margins let the row
        // line up with its neighbours.
        final GridLayout layout = new GridLayout(3, false);
        layout.marginWidth = layout.marginHeight = 0;
        setLayout(layout);
        this.label = new Label(this, SWT.NONE);
        this.label.setText(label);
        textField = TextField.create(null, this);
        // Only the text field grabs spare width, so the label and button keep their natural sizes.
        textField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        variablesButton = new Button(this, SWT.PUSH);
        variablesButton.setText(buttonLabel);
        variablesButton.addListener(SWT.Selection, e -> {
            // The action is read at click time, so it may be set after construction; until then a
            // click does nothing.
            if (variableAction != null) {
                ContextMenus.showPopup(variablesButton, variableAction);
            }
        });
    }

    @NotNull
    public TextField getTextField() {
        return textField;
    }

    @NotNull
    public String getText() {
        return textField.getText();
    }

    public void setText(@Nullable String text) {
        textField.setText(text);
    }

    /** The filler of the button's menu. */
    public void setVariableAction(@NotNull Action action) {
        variableAction = action;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Each child is set explicitly as well, so label, field and button all show the new state.
        super.setEnabled(enabled);
        label.setEnabled(enabled);
        textField.setEnabled(enabled);
        variablesButton.setEnabled(enabled);
    }

    public void bindTo(@NotNull Mnemonics mnemonics) {
        // Only the label and the button are registered; the text field is left out.
        mnemonics.add(label);
        mnemonics.add(variablesButton);
    }
}
