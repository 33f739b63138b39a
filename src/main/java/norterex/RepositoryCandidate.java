package norterex;

import org.jetbrains.annotations.NotNull;

/** A known repository that may hold the commit of a SmartLink, with how it is kept open. */
public final class RepositoryCandidate {
    @NotNull
    final Repository5 repository;
    @NotNull
    final OpenMode openMode;

    RepositoryCandidate(@NotNull Repository5 repository, @NotNull OpenMode openMode) {
        this.repository = repository;
        this.openMode = openMode;
    }

    /** A known repository that is not kept open in any particular way. */
    @NotNull
    static RepositoryCandidate of(@NotNull Repository5 repository) {
        return new RepositoryCandidate(repository, OpenMode.DEFAULT);
    }

    @NotNull
    public Repository5 getRepository() {
        return repository;
    }

    @NotNull
    public OpenMode getOpenMode() {
        return openMode;
    }
}
