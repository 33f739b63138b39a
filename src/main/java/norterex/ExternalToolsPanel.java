/*
 * Shows the editor command held by the ToolLauncher in one text field and hands the field's text
 * back to the launcher on apply. createControl must run before applySettings or apply, because
 * both use the field it creates.
 */
package norterex;

import java.util.concurrent.Executor;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** The "External Tools" page: the text editor that opens files ("tools.editor"). */
final class ExternalToolsPanel implements Named {
    @NotNull
    private final ToolLauncher tools;
    private final int maxWidth;
    private TextField editorField;

    ExternalToolsPanel(@NotNull ToolLauncher tools, int maxWidth, @NotNull Executor pool, @NotNull ErrorReporter owner) {
        this.tools = tools;
        this.maxWidth = maxWidth;
    }

    @Override
    public String getTitle() {
        return "External Tools";
    }

    @Override
    @NotNull
    public Control createControl(@NotNull Composite parent) {
        final Composite composite = WidgetSetup.createComposite(parent);
        final SectionBuilder builder = SectionBuilder.create(composite);
        editorField = TextField.create("Text editor:", composite);
        // The field starts with the launcher's current editor command, so apply with no edits
        // stores that same command again.
        editorField.setText(tools.getCommand(ToolLauncher.EDITOR));
        editorField.setWidthHint(50);
        builder.add(editorField);
        WrappedLabel.add("The command line may use ${file}. Leave it empty to open files with the system's program.", maxWidth, builder, composite);
        return composite;
    }

    @Override
    public void applySettings(@NotNull Mnemonics settings) {
        editorField.bindTo(settings);
    }

    void apply() {
        // The text goes to the launcher as it stands; the note under the field says an empty
        // command opens files with the system's program.
        tools.setCommand(ToolLauncher.EDITOR, editorField.getText());
    }
}
