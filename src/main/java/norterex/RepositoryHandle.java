package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** A repository as hosting and CI servers know it: its work tree and the URLs of its remotes. */
final class RepositoryHandle {
    private final @NotNull Path path;
    private final @NotNull Remotes remotes;

    RepositoryHandle(@NotNull Path path, @NotNull Remotes remotes) {
        this.path = path;
        this.remotes = remotes;
    }

    @NotNull
    Path getPath() {
        return path;
    }

    /** The fetch URLs of the repository's remotes. */
    @NotNull
    List<String> getRemoteUrls() {
        final List<String> urls = new ArrayList<>();
        for (Remote remote : remotes.getAll()) {
            if (remote.getUrl() != null) {
                urls.add(remote.getUrl().toString());
            }
        }
        return urls;
    }
}
