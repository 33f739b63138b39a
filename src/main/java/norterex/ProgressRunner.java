/*
 * Opens a bordered window labelled with the title, with an optional cancel button, and then runs
 * the job on the given executor. The job sets the label through Progress, whose texts are queued
 * with Cleanup.asyncExec, and it polls the flag that the button sets. When the job returns, a
 * queued step disposes the window and runs any returned task with the error reporter. When it
 * throws, the window is disposed and the exception is reported.
 */
package norterex;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Runs a job off the UI thread while a small window shows its progress; what the job returns then runs in the UI thread. */
public final class ProgressRunner {
    private ProgressRunner() {
    }

    public interface Job {
        @Nullable
        EdtTask run(@NotNull Progress progress, @NotNull CancelToken cancel) throws Exception;
    }

    public static void run(@NotNull Job job, @NotNull Executor executor, @NotNull String title, boolean cancelable, boolean modal,
                           @NotNull ErrorReporter errorReporter) {
        Shell parent = errorReporter.getShell();
        // Without a live parent shell, the window is made on the application display. The modal
        // argument picks application-wide modality over parent-only modality.
        Shell shell = parent != null && !parent.isDisposed()
                ? new Shell(parent, SWT.TITLE | SWT.BORDER | (modal ? SWT.APPLICATION_MODAL : SWT.PRIMARY_MODAL))
                : new Shell(Cleanup.getDisplay(), SWT.TITLE | SWT.BORDER | (modal ? SWT.APPLICATION_MODAL : SWT.PRIMARY_MODAL));
        shell.setText(title);
        shell.setLayout(new GridLayout());
        Label label = new Label(shell, SWT.NONE);
        label.setText(title);
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        AtomicBoolean cancelled = new AtomicBoolean(false);
        if (cancelable) {
            Button cancel = new Button(shell, SWT.PUSH);
            cancel.setText(DisplayHelper.getCancelText());
            cancel.addListener(SWT.Selection, e -> {
                // Cancelling only sets the flag that the job's CancelToken reads; the job has to
                // check it and stop itself. The button is disabled so the request is made once.
                cancelled.set(true);
                cancel.setEnabled(false);
            });
        }
        // The window is at least 360 pixels wide, so a short title still gives a usable window;
        // the height is the packed height.
        shell.setSize(Math.max(360, shell.computeSize(SWT.DEFAULT, SWT.DEFAULT).x), shell.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
        shell.open();

        Progress progress = text -> Cleanup.asyncExec(() -> label.setText(text), label);
        executor.execute(() -> {
            try {
                EdtTask result = job.run(progress, () -> cancelled.get());
                Cleanup.asyncExec(() -> {
                    shell.dispose();
                    if (result != null) {
                        result.runInEdt(errorReporter);
                    }
                });
            } catch (Exception e) {
                Cleanup.asyncExec(shell::dispose);
                ErrorReporter.report(e);
            }
        });
    }
}
