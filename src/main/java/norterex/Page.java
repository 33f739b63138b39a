package norterex;

import org.jetbrains.annotations.NotNull;

/** A window of the application's tab bar: a main window, a blame or a DeepGit page. */
public interface Page {
    void show();

    @NotNull
    ErrorReporter getErrorReporter();
}
