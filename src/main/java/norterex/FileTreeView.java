/*
 * Shows a one-line summary of the tab's working-tree model in a label, refreshed through a model
 * listener whenever the model changes. The view creates and owns the model, and callers fill it
 * through getTreeModel. describe builds the text, and a click on the label opens an error dialog
 * only while the model holds a scan error.
 */
package norterex;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;

/**
 * The status bar of a repository tab: what the last scan found in the working tree, or that a scan runs or failed
 * (a click on a failure shows it). It holds the tab's working-tree model, which the scans fill.
 */
public final class FileTreeView {
    @NotNull
    private final WorkingTreeModel model = new WorkingTreeModel();
    @NotNull
    private final Composite container;
    @NotNull
    private final Label label;

    public FileTreeView(@NotNull Composite parent, @NotNull ErrorReporter errorReporter) {
        container = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 2;
        container.setLayout(layout);
        label = new Label(container, SWT.NONE);
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        label.addListener(SWT.MouseUp, e -> {
            String error = model.getError();
            if (error != null) {
                ErrorDialogs.showError("wtScanFailed", "Working Tree", "The working tree could not be scanned.", error,
                                       false, errorReporter);
            }
        });
        model.addListener(this::update);
        update();
    }

    /** The files of the tab's working tree. */
    @NotNull
    public WorkingTreeModel getTreeModel() {
        return model;
    }

    @NotNull
    public Control getControl() {
        return container;
    }

    public void dispose() {
        container.dispose();
    }

    private void update() {
        // Model changes can still arrive after the tab is disposed, and SWT throws on a disposed
        // label, so the update stops here.
        if (container.isDisposed()) {
            return;
        }
        label.setText(describe(model));
        container.layout(true);
    }

    /** E.g. "Scanning the working tree...", "3 changed files (1 staged), 2 untracked files", "Working tree clean". */
    @NotNull
    static String describe(@NotNull WorkingTreeModel model) {
        // A running scan takes precedence over an earlier error or file list, so no stale counts
        // are shown while it runs.
        if (model.isScanning()) {
            return "Scanning the working tree...";
        }
        if (model.getError() != null) {
            return "Scanning the working tree failed (click for details)";
        }
        List<WorkingTreeFile> files = model.getFiles();
        long conflicts = files.stream().filter(WorkingTreeFile::isConflicted).count();
        long untracked = files.stream().filter(WorkingTreeFile::isUntracked).count();
        long staged = files.stream().filter(WorkingTreeFile::isStaged).count();
        // Changed means tracked and actually differing: untracked, ignored, unchanged,
        // assume-unchanged and skip-worktree files are left out, while conflicted tracked files
        // are counted here too.
        long changed = files.stream().filter(file -> !file.isUntracked() && !file.isIgnored() && !file.isUnchanged()
                                                     && !file.isAssumeUnchanged() && !file.isSkipWorktree()).count();
        // Conflicts alone don't prevent the clean text; only changed and untracked files do.
        if (changed == 0 && untracked == 0) {
            return "Working tree clean";
        }
        StringBuilder text = new StringBuilder();
        if (changed > 0) {
            text.append(count(changed, "changed file"));
            // Staged is counted over all files but printed only inside the changed part; e.g. 3
            // changed with 1 staged and 2 untracked gives "3 changed files (1 staged), 2 untracked
            // files".
            if (staged > 0) {
                text.append(" (").append(staged).append(" staged)");
            }
        }
        if (conflicts > 0) {
            // The separator is added only after earlier text, so the summary never starts with a
            // comma.
            text.append(text.isEmpty() ? "" : ", ").append(count(conflicts, "conflict"));
        }
        if (untracked > 0) {
            text.append(text.isEmpty() ? "" : ", ").append(count(untracked, "untracked file"));
        }
        return text.toString();
    }

    @NotNull
    private static String count(long count, @NotNull String noun) {
        // Adds "s" for any count but one: 1 gives "1 conflict", 2 gives "2 conflicts".
        return count + " " + noun + (count == 1 ? "" : "s");
    }
}
