package norterex;

import org.eclipse.swt.program.Program;
import org.jetbrains.annotations.NotNull;

/** Opens a link with the system's program for it; tells the user when there is none. */
final class OpenUrlAction extends Action2 {
    @NotNull
    private final String url;
    @NotNull
    private final String errorTitle;
    @NotNull
    private final ErrorReporter reporter;

    OpenUrlAction(@NotNull String title, @NotNull String url, @NotNull String errorTitle, @NotNull ErrorReporter reporter) {
        super(title);
        this.url = url;
        this.errorTitle = errorTitle;
        this.reporter = reporter;
    }

    @Override
    protected void execute() {
        if (!Program.launch(url)) {
            ErrorDialogs.showError("openUrl", errorTitle, "No program could be started to open " + url + ".", null, false, reporter);
        }
    }
}
