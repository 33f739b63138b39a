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

    // the first "fetch" refspec, null if the remote has none (it is only pushed to)
    @Nullable
    private final String fetchSpec;

    Remote(@NotNull String name, @Nullable RepoUrl url, @Nullable RepoUrl pushUrl, @Nullable String fetchSpec) {
        this.name = name;
        this.url = url;
        this.pushUrl = pushUrl;
        this.fetchSpec = fetchSpec;
    }

    /** The name, for messages; "(none)" for no remote. */
    @NotNull
    public static String nameOf(@Nullable Remote remote) {
        return remote != null ? remote.name : "(none)";
    }

    /** The remote's fetch refspec (remote.NAME.fetch), null if it has none. */
    @Nullable
    public String getFetchSpec() {
        return fetchSpec;
    }

    /** The remote a fetch reaches: this one when it has a URL (or push URL) to fetch from, else null. */
    @Nullable
    public Remote getTarget() {
        return url != null || pushUrl != null ? this : null;
    }

    @Override
    public String toString() {
        return name;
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
