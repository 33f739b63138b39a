package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** How a repository's fetches and pulls run, read from its git config. */
public final class FetchSettings {
    private final boolean allTags;
    private final boolean recurseSubmodules;

    private FetchSettings(boolean allTags, boolean recurseSubmodules) {
        this.allTags = allTags;
        this.recurseSubmodules = recurseSubmodules;
    }

    /** fetch.all (fetch every tag too) and submodule.recurse (a pull updates the submodules). */
    @NotNull
    public static FetchSettings of(@NotNull Config2 config) throws RepositoryException {
        final Repository values = config.getConfig();
        return new FetchSettings(values.getBoolean("fetch", null, "all", false), values.getBoolean("submodule", null, "recurse", false));
    }

    /** Whether a fetch brings all tags of the remote. */
    public boolean isAll() {
        return allTags;
    }

    /** Whether a pull updates the submodules as well. */
    public boolean isRecurseSubmodules() {
        return recurseSubmodules;
    }

    /** The refspec to fetch for the mode; null: the remote's configured refspecs. */
    @Nullable
    public String refspec(@NotNull FetchMode mode) {
        return switch (mode) {
            case BRANCHES -> null;
        };
    }
}
