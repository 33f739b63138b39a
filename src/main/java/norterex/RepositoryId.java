package norterex;

import org.jetbrains.annotations.NotNull;

/** A repository's identity on its hosting provider (e.g. "owner/name"): pull requests name their source and target by it. */
record RepositoryId(@NotNull String id) {
}
