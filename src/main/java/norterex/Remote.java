package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A remote of a repository's config: its name, fetch URL and push URL. */
public final class Remote {
    private final String name;
    @Nullable
    private final RepoUrl url;
    @Nullable
    private final RepoUrl pushUrl;

    Remote(@NotNull String name, @Nullable RepoUrl url, @Nullable RepoUrl pushUrl) {
        this.name = name;
        this.url = url;
        this.pushUrl = pushUrl;
    }

    @NotNull
    public String getName() {
        return name;
    }

    /** The fetch URL ("url"), if set. */
    @Nullable
    public RepoUrl getUrl() {
        return url;
    }

    /** The push URL ("pushurl"), which stands for a missing fetch URL. */
    @Nullable
    public RepoUrl getFallbackUrl() {
        return pushUrl;
    }
}
