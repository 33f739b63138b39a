package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The CI servers the branch lists show build states from. This build of the program has no CI server client (the Jenkins one
 * is left out), so no repository has CI operations and its CI state stays {@link CiState#DEFAULT}.
 */
public final class CiService {
    /** The operations for the repository's CI server; null when it has none. */
    @Nullable
    CiOperations createOperations(@NotNull ConversationRef repository, boolean silent) {
        return null;
    }
}
