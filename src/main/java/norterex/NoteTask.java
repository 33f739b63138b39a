package norterex;

import org.jetbrains.annotations.NotNull;

/** Writes a note the annotator got back from its LLM; true if one was written. */
interface NoteTask {
    Object apply(@NotNull Object repository) throws RepositoryException;
}
