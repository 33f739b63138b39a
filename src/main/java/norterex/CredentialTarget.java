package norterex;

import org.jetbrains.annotations.NotNull;

/** A git config file the program's credential helper is registered in (the user's global config or a repository's). */
public final class CredentialTarget {
    private final @NotNull Repository repository;

    public CredentialTarget(@NotNull Repository repository) {
        this.repository = repository;
    }

    /** The config as git reads it for this target. */
    @NotNull
    public ConfigSource getConfig() {
        return repository;
    }

    /** The config file, to change. */
    @NotNull
    public Repository getRepository() {
        return repository;
    }
}
