package norterex;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** Which commits have a note in each of some notes refs (below refs/notes/). */
final class NoteIndex {
    private final Map<RelativePath, Set<String>> noted;

    private NoteIndex(@NotNull Map<RelativePath, Set<String>> noted) {
        this.noted = noted;
    }

    @NotNull
    static NoteIndex of(@NotNull Repository7 repository, @NotNull Collection<RelativePath> refs) throws RepositoryException {
        Map<RelativePath, Set<String>> noted = new HashMap<>();
        for (RelativePath ref : refs) {
            noted.put(ref, list(ref, repository).keySet());
        }
        return new NoteIndex(noted);
    }

    boolean hasNote(@NotNull RelativePath ref, @NotNull CommitId commit) {
        return noted.getOrDefault(ref, Set.of()).contains(commit.toHexString());
    }

    /** The full name of a notes ref. */
    @NotNull
    static String forRef(@NotNull RelativePath ref) {
        return "refs/notes/" + ref.getPath();
    }

    /** The commits with a note in the ref (hex id -> the note's blob id); none if the ref doesn't exist. */
    @NotNull
    static Map<String, String> list(@NotNull RelativePath ref, @NotNull Repository7 repository) throws RepositoryException {
        Map<String, String> notes = new LinkedHashMap<>();
        if (repository.run(CommandOutput.NULL, CancelToken.NONE, "for-each-ref", forRef(ref)).isBlank()) {
            return notes;
        }
        for (String line : repository.run(CommandOutput.NULL, CancelToken.NONE, "notes", "--ref=" + forRef(ref), "list").lines().toList()) {
            String[] parts = line.strip().split(" ");
            if (parts.length == 2) {
                notes.put(parts[1], parts[0]);
            }
        }
        return notes;
    }
}
