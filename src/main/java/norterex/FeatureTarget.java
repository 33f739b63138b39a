package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What a feature operation works against: the develop branch of the repository's Git-Flow settings and its remotes (none without). */
record FeatureTarget(@NotNull BranchRef2 branch, @Nullable RemotePair remotes) {
}
