/*
 * Gives a commit's notes; the lookup may throw RepositoryException.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

interface NotesLookup {
    @NotNull
    CommitNotes notesFor(@NotNull CommitId commitId) throws RepositoryException;
}
