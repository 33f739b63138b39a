package norterex;

import org.jetbrains.annotations.NotNull;

/** A page of a repository's settings dialog (PerRepoDialog). */
public interface RepositorySettingsPage extends Named {
    /** Stores the page's settings into the repository; false (after showing why) when they could not be stored. */
    boolean apply(@NotNull ErrorReporter window);
}
