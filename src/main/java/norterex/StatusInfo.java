/*
 * Identifies how a submodule's messages are resolved by the URL of its primary remote. Two
 * instances with the same URL, or both without one, are equal. read picks the URL, and a
 * repository without a primary remote gets the shared empty instance.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What a submodule's commit messages are resolved with: the URL of the submodule repository's primary remote. */
public final class StatusInfo implements ResolverKey {
    private static final StatusInfo EMPTY = new StatusInfo(null);

    @Nullable
    private final RepoUrl remoteUrl;

    private StatusInfo(@Nullable RepoUrl remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    @NotNull
    public static StatusInfo empty() {
        return EMPTY;
    }

    @NotNull
    public static StatusInfo read(@NotNull Repository6 repository, @NotNull Remotes remotes) {
        final Remote primary = remotes.getPrimary();
        // A repository without a primary remote gets the shared empty instance.
        if (primary == null) {
            return EMPTY;
        }
        // Prefers the remote's URL and falls back to its fallback URL; if both are null, the new
        // instance still equals EMPTY.
        return new StatusInfo(primary.getUrl() != null ? primary.getUrl() : primary.getFallbackUrl());
    }

    @NotNull
    @Override
    public MessageResolver createResolver() {
        // Every instance returns the same default resolver, whatever its URL.
        return MessageResolver.DEFAULT;
    }

    @Override
    public boolean equals(Object o) {
        // Returns false for null or for another type.
        return o instanceof StatusInfo other && Objects.equals(remoteUrl, other.remoteUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(remoteUrl);
    }
}
