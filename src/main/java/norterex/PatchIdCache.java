package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Patch ids of the commits of one repository, used to recognize the same stash change in
 * different stash commits.
 */
final class PatchIdCache {
    @NotNull
    private final Repository6 repository;

    @NotNull
    static PatchIdCache forRepo(@NotNull Repository6 repository) {
        return new PatchIdCache(repository);
    }

    private PatchIdCache(@NotNull Repository6 repository) {
        this.repository = repository;
    }
}
