package norterex;

import java.util.concurrent.Executor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a repository tab shows instead of its panes while its repository is being cloned (ViewLayout's cloning
 * panel): the folder it is cloned into and where from, and a running progress bar once the clone has started.
 */
final class CloneTask {
    @NotNull
    private final PathChange repo;
    @NotNull
    private final DisposableTarget target;
    @NotNull
    private final Composite panel;
    @NotNull
    private final Label label;
    @NotNull
    private final ProgressBar progressBar;
    @NotNull
    private volatile TaskModel model;
    @Nullable
    private TaskListener listener;

    CloneTask(@NotNull PathChange repo, @NotNull Composite parent, @NotNull Executor executor, @NotNull DisposableTarget target) {
        this.repo = repo;
        this.target = target;
        panel = new Composite(parent, SWT.NONE);
        panel.setLayout(new GridLayout());
        label = new Label(panel, SWT.WRAP);
        label.setLayoutData(new GridData(SWT.FILL, SWT.END, true, true));
        model = new TaskModel("Preparing to clone into " + repo.getSource() + describeSource(), false, null);
        label.setText(model.text());
        progressBar = new ProgressBar(panel, SWT.HORIZONTAL | SWT.INDETERMINATE);
        final GridData barData = new GridData(SWT.CENTER, SWT.BEGINNING, true, true);
        barData.widthHint = 300;
        progressBar.setLayoutData(barData);
        progressBar.setVisible(false);
    }

    @NotNull
    Control getControl() {
        return panel;
    }

    /** The clone runs now (may be told from any thread). */
    void start(@NotNull ProgressSink progress) {
        target.executeInEdt(owner -> {
            if (panel.isDisposed()) {
                return;
            }
            model = new TaskModel("Cloning into " + repo.getSource() + describeSource() + " ...", true, null);
            label.setText(model.text());
            progressBar.setVisible(true);
            panel.layout(true, true);
        });
    }

    void setListener(@NotNull TaskListener listener) {
        this.listener = listener;
    }

    /** The clone has ended (on the UI thread): the listener hears of it, with git's reason if it failed. */
    void ended(@Nullable String failure) {
        if (listener != null) {
            listener.taskFinished(failure);
        }
    }

    void dispose() {
        panel.dispose();
    }

    /** Shows a progress line of the clone under the folder (may be told from any thread). */
    void dispatchEvent(@NotNull TaskEvent event) {
        target.executeInEdt(owner -> {
            if (!panel.isDisposed()) {
                model = new TaskModel("Cloning into " + repo.getSource() + describeSource() + " ... " + event.text(), true, null);
                label.setText(model.text());
                panel.layout(true, true);
            }
        });
    }

    /** What the pane shows now. */
    @NotNull
    TaskModel getModel() {
        return model;
    }

    /** The clone failed: the pane says so with git's message and stops its progress bar. */
    void handleAction(@NotNull RepositoryException failure) {
        target.executeInEdt(owner -> {
            if (!panel.isDisposed()) {
                model = new TaskModel("Cloning into " + repo.getSource() + describeSource() + " failed.", false, failure.getMessage());
                label.setText(model.text() + "\n" + failure.getMessage());
                progressBar.setVisible(false);
                panel.layout(true, true);
            }
        });
    }

    @NotNull
    private String describeSource() {
        final RepoUrl url = repo.getWebUrl();
        return url != null ? " from " + url.format(false) : "";
    }
}
