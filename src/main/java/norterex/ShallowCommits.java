/*
 * Reads the "shallow" file of the repository's common directory into an unmodifiable set of commit
 * ids, one per non-blank line, and answers membership queries on it.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;

/**
 * The commits listed in "shallow": their parents are cut off.
 */
public final class ShallowCommits {
    @NotNull private final Set<CommitId> commits;

    private ShallowCommits(@NotNull Set<CommitId> commits) {
        this.commits = commits;
    }

    @NotNull
    @SneakyThrows(StorageException.class)
    public static ShallowCommits load(@NotNull Path adminDir, @NotNull CommitLabels labels) {
        // The file is looked up in the directory readCommonDir returns for adminDir, not in
        // adminDir itself.
        Path file = RepositoryLayout.readCommonDir(adminDir).resolve("shallow");
        // A missing file, or a path that is not a regular file, means no shallow commits: an empty
        // set.
        if (!Files.isRegularFile(file)) {
            return new ShallowCommits(Collections.emptySet());
        }
        Set<CommitId> commits = new HashSet<>();
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.US_ASCII)) {
                if (!line.isBlank()) {
                    // Lines are trimmed before parsing; a duplicate id collapses into one set
                    // entry.
                    commits.add(labels.parseId(line.trim()));
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // Read errors and unparsable ids both become a StorageException, which @SneakyThrows
            // lets escape without a throws clause.
            throw new StorageException(e);
        }
        return new ShallowCommits(Collections.unmodifiableSet(commits));
    }

    @NotNull
    public Set<CommitId> getCommits() {
        return commits;
    }

    public boolean contains(@NotNull CommitId id) {
        return commits.contains(id);
    }
}
