package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The commit pane of the working-tree view: the message of the next commit, and what the index holds to commit. The
 * commit actions read the message from it; the window's actions hear when it becomes empty or not.
 */
public final class WtCommitPanel {
    @NotNull
    private final Composite container;
    @NotNull
    private final Label stagedLabel;
    @NotNull
    private final StyledText message;
    @NotNull
    private FileViewState workingTree = FileViewState.EMPTY;
    private boolean hadMessage;

    public WtCommitPanel(@NotNull PanelHost host, @NotNull StateProvider stateProvider) {
        container = host.getControl();
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        container.setLayout(layout);

        stagedLabel = new Label(container, SWT.NONE);
        stagedLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        message = WidgetSetup.styledText(container, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
        message.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // the commit actions are enabled by whether there is a message
        message.addListener(SWT.Modify, e -> {
            boolean hasMessage = message.getCharCount() > 0;
            if (hasMessage != hadMessage) {
                hadMessage = hasMessage;
                stateProvider.update();
            }
        });
        updateStagedLabel();
    }

    /** The message as typed; empty if none. */
    @NotNull
    public String getMessage() {
        return message.getText();
    }

    @NotNull
    StyledText getMessageControl() {
        return message;
    }

    /** Replaces the message, e.g. with nothing after a commit. */
    public void setMessage(@NotNull String text) {
        message.setText(text);
    }

    /** The message can be typed while a repository is shown. */
    public void setSelection(@Nullable RepoEvent event, @Nullable FileViewState details) {
        if (message.isDisposed()) {
            return;
        }
        message.setEditable(event != null);
        if (details != null) {
            setWorkingTreeState(details);
        }
    }

    /** Tells what the next commit takes from the index. */
    public void setWorkingTreeState(@NotNull FileViewState state) {
        workingTree = state;
        updateStagedLabel();
    }

    /** The action runs when its key stroke is pressed in the message. */
    public void addAction(@NotNull Action2 action) {
        message.addListener(SWT.KeyDown, e -> {
            KeyStroke stroke = action.getKeyStroke();
            if (stroke != null && stroke.matches(e)) {
                action.run();
                e.doit = false;
            }
        });
    }

    public void addFocusListener(@NotNull Runnable listener) {
        message.addListener(SWT.FocusIn, e -> listener.run());
    }

    public void setFocus() {
        message.setFocus();
    }

    @NotNull
    public Control getControl() {
        return container;
    }

    public void dispose() {
        container.dispose();
    }

    private void updateStagedLabel() {
        if (stagedLabel.isDisposed()) {
            return;
        }
        long staged = workingTree.getFiles().stream().filter(WorkingTreeFile::isStaged).count();
        stagedLabel.setText(staged == 0 ? "Nothing staged to commit" : staged == 1 ? "1 staged file to commit" : staged + " staged files to commit");
        container.layout(true);
    }
}
