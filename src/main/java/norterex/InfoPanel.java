package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The sidebar of the working-tree view: the repository and the branch HEAD is on, and which files the files pane lists besides the changed
 * ones (untracked, ignored), as check boxes that tell the listener when they are toggled.
 */
public final class InfoPanel {
    /** Hears that the user asked to show or hide a kind of files. */
    @FunctionalInterface
    public interface FilterListener {
        void filterChanged(@NotNull WorkingTreeFilter filter, @NotNull WorkingTreeSettings.Shown shown, boolean enabled);
    }

    @NotNull
    private final Composite container;
    @NotNull
    private final Label headLabel;
    @Nullable
    private Action2 defaultAction;
    @Nullable
    private Action menu;
    @NotNull
    private final WorkingTreeFilter filter;

    public InfoPanel(@NotNull Composite parent, @NotNull WorkingTreeFilter filter, @NotNull FilterListener listener) {
        this.filter = filter;
        container = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.verticalSpacing = 6;
        container.setLayout(layout);

        headLabel = WidgetSetup.createLabel(container);
        headLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        headLabel.addListener(SWT.MouseDoubleClick, e -> {
            if (defaultAction != null) {
                defaultAction.run();
            }
        });

        WidgetSetup.createLabel("Show", container).setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        for (WorkingTreeSettings.Shown shown : WorkingTreeSettings.Shown.values()) {
            Button checkBox = new Button(container, SWT.CHECK);
            checkBox.setText(shown.getTitle());
            checkBox.setSelection(filter.isShown(shown));
            checkBox.addListener(SWT.Selection, e -> listener.filterChanged(filter, shown, checkBox.getSelection()));
        }

        for (Control control : new Control[]{container, headLabel}) {
            control.addListener(SWT.MenuDetect, e -> {
                if (menu != null) {
                    ContextMenus.show(menu::fillMenu, e.x, e.y, control);
                }
            });
        }
        setHead(null);
    }

    @NotNull
    public Control getControl() {
        return container;
    }

    public void dispose() {
        container.dispose();
    }

    /** The action a double click on the repository's line runs, and the context menu of the pane. */
    public void setActions(@Nullable Action2 defaultAction, @Nullable Action menu) {
        this.defaultAction = defaultAction;
        this.menu = menu;
    }

    /**
     * Checks or unchecks the kind's box as a click on it does, the listener hearing of it (View > Show ... Files); also
     * where only the shared setting differs, changed meanwhile in another tab or window.
     */
    public void setShown(@NotNull WorkingTreeSettings.Shown shown, boolean enabled) {
        for (Control child : container.getChildren()) {
            if (child instanceof Button checkBox && shown.getTitle().equals(checkBox.getText())
                && (checkBox.getSelection() != enabled || filter.isShown(shown) != enabled)) {
                checkBox.setSelection(enabled);
                checkBox.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
            }
        }
    }

    /** Shows the repository's work tree and where its HEAD is; null while the repository is not loaded. */
    public void setHead(@Nullable ConversationRef head) {
        if (container.isDisposed()) {
            return;
        }
        String text;
        if (head == null) {
            text = "";
        } else {
            BranchRef2 branch = head.getBranch();
            CommitId commit = head.getHeadCommit();
            String where = branch != null ? branch.getShortName() + (commit == null ? " (no commit yet)" : "")
                           : commit != null ? "detached at " + CommitLabels.format(commit) : "no commit";
            text = head.getName() + ": " + where;
        }
        headLabel.setText(text);
        container.layout(true);
    }
}
