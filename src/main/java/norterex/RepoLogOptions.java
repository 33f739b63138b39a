/*
 * Holds one flag, read from the repository's config at creation; an existing instance does not see
 * later changes to the config.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** A repository's log options from its git config (log.showSignature). */
public final class RepoLogOptions {
    private final boolean showSignature;

    private RepoLogOptions(boolean showSignature) {
        this.showSignature = showSignature;
    }

    @NotNull
    public static RepoLogOptions of(@NotNull Repository6 repository) {
        // Passes false to Config2.getBooleanConfig as its last argument.
        return new RepoLogOptions(Config2.getBooleanConfig(repository, "log", "showSignature", false));
    }

    public boolean isShowSignature() {
        return showSignature;
    }
}
