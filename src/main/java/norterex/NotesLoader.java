package norterex;

import org.jetbrains.annotations.NotNull;

/** Reads a commit's notes. */
public interface NotesLoader {
    @NotNull
    CommitNotes readNotes(@NotNull CommitId commit);
}
