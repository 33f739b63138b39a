package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The remotes of a repository's config and which of them is the primary one. */
public final class Remotes {
    /** Resolves the repository's refs for {@link #resolve}: the current branch decides the primary remote. */
    public interface Lookup {
        @Nullable
        CommitId lookup(@NotNull BranchRef2 branch);

        /** The branch whose remote is the primary one, if any. */
        @Nullable
        BranchRef2 getDefaultRepository();
    }

    /** No remotes, for a repository whose config could not be read. */
    public static final Remotes NONE = new Remotes(List.of(), null);

    private final List<Remote> remotes;
    @Nullable
    private final Remote primary;

    private Remotes(@NotNull List<Remote> remotes, @Nullable Remote primary) {
        this.remotes = remotes;
        this.primary = primary;
    }

    /** The remotes of the config; the primary one is "origin", else the first. */
    @NotNull
    public static Remotes of(@NotNull Repository config) {
        return create(config, null);
    }

    /** The remotes of the config; the primary one is the remote of the lookup's branch, else as {@link #of}. */
    @NotNull
    public static Remotes resolve(@NotNull Repository config, @NotNull Lookup lookup) {
        final BranchRef2 branch = lookup.getDefaultRepository();
        return create(config, branch != null && branch.isLocalBranch() ? config.getString("branch", branch.getShortName(), "remote") : null);
    }

    @NotNull
    private static Remotes create(@NotNull Repository config, @Nullable String primaryName) {
        final List<Remote> remotes = new ArrayList<>();
        for (String name : config.getSubsections("remote")) {
            remotes.add(new Remote(name, parseUrl(config.getString("remote", name, "url")),
                                   parseUrl(config.getString("remote", name, "pushurl")), config.getString("remote", name, "fetch")));
        }
        Remote primary = find(remotes, primaryName);
        if (primary == null) {
            primary = find(remotes, "origin");
        }
        if (primary == null && !remotes.isEmpty()) {
            primary = remotes.getFirst();
        }
        return new Remotes(List.copyOf(remotes), primary);
    }

    @Nullable
    private static Remote find(@NotNull List<Remote> remotes, @Nullable String name) {
        for (Remote remote : remotes) {
            if (remote.getName().equals(name)) {
                return remote;
            }
        }
        return null;
    }

    @Nullable
    private static RepoUrl parseUrl(@Nullable String url) {
        return url != null && !url.isBlank() ? RepoUrl.parse(url) : null;
    }

    @NotNull
    public List<Remote> getAll() {
        return remotes;
    }

    @Nullable
    public Remote getPrimary() {
        return primary;
    }
}
