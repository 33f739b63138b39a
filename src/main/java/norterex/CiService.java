package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The CI servers the branch lists show build states from: a Jenkins server, when the setting jenkins.url names one; the
 * repository's builds are those of its remotes.
 */
public final class CiService {
    private final @NotNull JenkinsCache jenkinsCache = new JenkinsCache();
    private final @NotNull ServiceContext context = new ServiceContext();

    /** The operations for the repository's CI server; null when it has none. */
    @Nullable
    CiOperations createOperations(@NotNull ConversationRef repository, boolean silent) {
        final JenkinsStatusProvider provider = JenkinsStatusProvider.create(repository, jenkinsCache, context, Cleanup.getErrorReporter(), silent);
        return provider != null ? new CiStatusLoader(provider) : null;
    }
}
