package norterex;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The local side of a repository's pull-request state: the repository and the URL of its hosting repository, read
 * at a load (its id: later loads have higher ids), with the pull requests' saved states by number.
 */
class LeftData {
    private final long id;
    @Nullable
    final RepoUrl repoUrl;
    @Nullable
    private final RepositoryInfo repository;
    @NotNull
    private final Map substitutions;

    LeftData(long id, @Nullable RepoUrl repoUrl, @Nullable RepositoryInfo repository, @NotNull Map substitutions) {
        this.id = id;
        this.repoUrl = repoUrl;
        this.repository = repository;
        this.substitutions = substitutions;
    }

    long getId() {
        return id;
    }

    /** The URL of the repository on its hosting provider, null if it has none. */
    @Nullable
    RepoUrl getRef() {
        return repoUrl;
    }

    @Nullable
    RepositoryInfo getRepository() {
        return repository;
    }

    /** The saved state of the pull requests, by number. */
    @NotNull
    Map getSubstitutions() {
        return substitutions;
    }
}
