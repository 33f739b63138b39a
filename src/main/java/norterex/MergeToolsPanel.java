/*
 * Shows one text field filled with the external merge tool command that ToolLauncher holds, and
 * writes the field's text back to it when apply is called. createControl has to run before
 * applySettings or apply, because both of them use the field that it creates.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** The "Merge Tools" page: the external program that resolves a conflicted file ("tools.merge"). */
final class MergeToolsPanel implements Named {
    @NotNull
    private final ToolLauncher tools;
    /**
     * Null until createControl builds it.
     */
    private TextField commandField;

    MergeToolsPanel(@NotNull AppSettings settings, @NotNull ViewContext context, @NotNull BackgroundTasks tasks, @NotNull ToolLauncher tools,
                    @NotNull AppSettings editorSettings, @NotNull ErrorReporter owner) {
        this.tools = tools;
    }

    @Override
    public String getTitle() {
        return "Merge Tools";
    }

    @Override
    @NotNull
    public Control createControl(@NotNull Composite parent) {
        final Composite composite = WidgetSetup.createComposite(parent);
        final SectionBuilder builder = SectionBuilder.create(composite);
        commandField = TextField.create("External merge tool:", composite);
        // Starts the field with the command that is set now.
        commandField.setText(tools.getCommand(ToolLauncher.MERGE));
        commandField.setWidthHint(50);
        builder.add(commandField);
        WrappedLabel.add("The command line may use ${base}, ${local}, ${remote} and ${merged}. Leave it empty for the built-in Conflict Solver.", WrappedLabel.WIDTH, builder, composite);
        return composite;
    }

    @Override
    public void applySettings(@NotNull Mnemonics settings) {
        commandField.bindTo(settings);
    }

    void apply() {
        // Stores the edited text under the same MERGE key that createControl read it from.
        tools.setCommand(ToolLauncher.MERGE, commandField.getText());
    }
}
