package norterex;

import org.jetbrains.annotations.NotNull;

/** What a standard window's commands run with: its error reporter, a session and the data store. */
interface SessionProvider {
    @NotNull
    ErrorReporter getProgress();

    @NotNull
    Session createSession(boolean reuse);

    @NotNull
    DataStore getStore();
}
