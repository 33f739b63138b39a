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

    CloneTask(@NotNull PathChange repo, @NotNull Composite parent, @NotNull Executor executor, @NotNull DisposableTarget target) {
        this.repo = repo;
        this.target = target;
        panel = new Composite(parent, SWT.NONE);
        panel.setLayout(new GridLayout());
        label = new Label(panel, SWT.WRAP);
        label.setLayoutData(new GridData(SWT.FILL, SWT.END, true, true));
        label.setText("Preparing to clone into " + repo.getSource() + describeSource());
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
            label.setText("Cloning into " + repo.getSource() + describeSource() + " ...");
            progressBar.setVisible(true);
            panel.layout(true, true);
        });
    }

    void dispose() {
        panel.dispose();
    }

    @NotNull
    private String describeSource() {
        final RepoUrl url = repo.getWebUrl();
        return url != null ? " from " + url.format(false) : "";
    }
}
