package norterex;

import java.util.function.Consumer;

import com.miratra.norterex.ActionIds;
import com.miratra.norterex.AppContext;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Window > Output: opens the window's Output window (OutputPanel over the program's workflow log), or brings it to the
 * front. A failing task of the window opens it too while its "Show automatically for failed command" option is on.
 */
final class OutputWindowAction extends Action2 {
    @NotNull
    private final AppContext app;
    @NotNull
    private final ErrorReporter reporter;
    @Nullable
    private OutputPanel panel;

    OutputWindowAction(@NotNull AppContext app, @NotNull ErrorReporter reporter) {
        super(WindowTexts.getOutputTitle());
        this.app = app;
        this.reporter = reporter;
        bindTo(ActionIds.windowOutput);
        final Consumer<ErrorReporter> failed = owner -> Cleanup.asyncExec(() -> {
            if (owner == reporter && reporter.canShowDialogs() && OutputPanel.shouldShowOnFailure(app.getPreferences())) {
                execute();
            }
        });
        app.getOutputHost().addFailureListener(failed);
        final Shell shell = reporter.getShell();
        if (shell != null) {
            shell.addListener(SWT.Dispose, e -> app.getOutputHost().removeFailureListener(failed));
        }
    }

    @Override
    protected void execute() {
        if (panel != null && panel.isOpen()) {
            panel.getShell().setActive();
            return;
        }
        final OutputHost host = app.getOutputHost();
        panel = new OutputPanel(host, app, reporter);
        final Runnable refresh = panel.getRefreshTask();
        host.addListener(refresh);
        panel.show(option -> host.removeListener(refresh));
    }
}
