package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interactive Rebase's todo list: the commits from the selected one up to HEAD (oldest first), each with the command
 * git's rebase runs for it (pick at first); read the commands once it is closed with OK. Messages are reworded with
 * Edit Message, so the list offers the commands that need no editor.
 */
final class InteractiveRebaseDialog extends BaseDialog {
    private static final List<TodoAction> CHOICES = List.of(TodoAction.pick, TodoAction.edit, TodoAction.squash, TodoAction.fixup, TodoAction.drop);
    @NotNull
    private final List<String> commits;
    @NotNull
    private final List<TodoAction> actions = new ArrayList<>();

    InteractiveRebaseDialog(@NotNull List<String> commits, @NotNull ErrorReporter errorReporter) {
        super(SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL | SWT.RESIZE, "stdRebaseInteractive", "Rebase the commits from the selected one up to HEAD",
              "The commits are applied again from the top of the list (the oldest) down, each as its command says.", errorReporter);
        setTitle("Interactive Rebase");
        setOkButtonLabel("Rebase");
        this.commits = commits;
        commits.forEach(commit -> actions.add(TodoAction.pick));
    }

    @NotNull
    List<TodoAction> getActions() {
        return actions;
    }

    @Nullable
    @Override
    protected Control createContent(@NotNull Composite parent) {
        final Composite area = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = layout.marginHeight = 0;
        area.setLayout(layout);
        for (int i = 0; i < commits.size(); i++) {
            final int index = i;
            final Combo command = new Combo(area, SWT.DROP_DOWN | SWT.READ_ONLY);
            CHOICES.forEach(choice -> command.add(choice.name()));
            command.select(0);
            command.addListener(SWT.Selection, e -> actions.set(index, CHOICES.get(command.getSelectionIndex())));
            command.addListener(SWT.Selection, inputListener);
            final Label label = new Label(area, SWT.NONE);
            label.setText(commits.get(i));
            label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        }
        return area;
    }

    // the oldest commit has none before it to be squashed into
    @Override
    protected boolean isInputValid() {
        return actions.isEmpty() || (actions.getFirst() != TodoAction.squash && actions.getFirst() != TodoAction.fixup);
    }
}
