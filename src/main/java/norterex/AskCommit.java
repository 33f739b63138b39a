package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A commit an Ask AI question is asked about, with the diff that goes into the prompt. */
interface AskCommit {
    @NotNull
    Commit2 getCommit();

    /** The commit the diff is taken from; null: the commit's own change. */
    @Nullable
    Commit2 getBaseCommit();

    /** The paths the diff is limited to; null: all of them. */
    @Nullable
    List<String> getDiffScope();
}
