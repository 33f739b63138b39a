package norterex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads Git notes from the notes refs below refs/notes/: the tree of a notes commit names each
 * annotated commit by its id, whole or split into fan-out folders ("ab/cdef...").
 */
public final class NotesReader {
    @NotNull private final Repository6 repository;
    // commit id -> note blob, per notes ref, read once
    private final Map<RelativePath, Map<CommitId, CommitId>> notesByRef = new HashMap<>();

    public NotesReader(@NotNull Repository6 repository) {
        this.repository = repository;
    }

    /** Passes each commit that has a note under the ref to the consumer; true when all of them could be listed. */
    public boolean collectCommits(@NotNull RelativePath ref, @NotNull Consumer<CommitId> consumer) throws RepositoryException {
        getNotes(ref).keySet().forEach(consumer);
        return true;
    }

    @Nullable
    public NoteEntry readNote(@NotNull CommitId commit, @NotNull RelativePath ref) throws RepositoryException {
        CommitId blob = getNotes(ref).get(commit);
        if (blob == null) {
            return null;
        }
        byte[] data = (byte[]) Repository6.readObjectNonNull(repository, blob, stream -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                stream.transferTo(out);
            } catch (IOException e) {
                throw new StorageException(e);
            }
            return out.toByteArray();
        });
        return new NoteEntry(ref, new String(data, StandardCharsets.UTF_8));
    }

    @NotNull
    private Map<CommitId, CommitId> getNotes(@NotNull RelativePath ref) throws RepositoryException {
        Map<CommitId, CommitId> notes = notesByRef.get(ref);
        if (notes == null) {
            notes = new HashMap<>();
            Ref notesRef = repository.getRef(NotesRefNames.toRefName(ref));
            if (notesRef != null && notesRef.getObjectId() != null) {
                CommitId tree = repository.readCommit(notesRef.getObjectId()).getTreeId();
                CommitLabels ids = repository.getRefParser();
                Map<CommitId, CommitId> found = notes;
                repository.newTreeWalker(tree).walk((path, id, mode) -> {
                    String hex = new String(path, StandardCharsets.UTF_8).replace("/", "");
                    if (id != null && ids.matches(hex)) {
                        found.put(ids.parseId(hex), id);
                    }
                });
            }
            notesByRef.put(ref, notes);
        }
        return notes;
    }
}
