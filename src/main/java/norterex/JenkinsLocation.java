package norterex;

import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The Jenkins server a repository's builds are looked up on, and the remote URLs its jobs build the repository from. */
final class JenkinsLocation {
    private final @NotNull URI url;
    private final @NotNull Set<String> remoteUrls;

    /** The location for the repository, null when no Jenkins server is set (the setting jenkins.url) or it has no remotes. */
    @Nullable
    static JenkinsLocation create(@NotNull RepositoryHandle repository, @Nullable String serverUrl) {
        if (serverUrl == null || serverUrl.isBlank()) {
            return null;
        }
        final List<String> urls = repository.getRemoteUrls();
        if (urls.isEmpty()) {
            return null;
        }
        return new JenkinsLocation(URI.create(UrlUtil.normalize(serverUrl) + "/"),
                                   urls.stream().map(UrlUtil::normalize).collect(Collectors.toSet()));
    }

    private JenkinsLocation(@NotNull URI url, @NotNull Set<String> remoteUrls) {
        this.url = url;
        this.remoteUrls = remoteUrls;
    }

    @NotNull
    URI getUrl() {
        return url;
    }

    /** Whether a build's remote URL is one of the repository's. */
    boolean isRepositoryUrl(@NotNull String url) {
        return remoteUrls.contains(UrlUtil.normalize(url));
    }
}
