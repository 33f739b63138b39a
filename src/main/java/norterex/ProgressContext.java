package norterex;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;

/** The progress of a main window's long-running operations (opening, initializing or cloning a repository). */
final class ProgressContext implements ProgressSink {
    ProgressContext(@NotNull AppContext app, boolean background, @NotNull ErrorReporter errorReporter) {
    }
}
