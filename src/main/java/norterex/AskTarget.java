package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** What an Ask AI question is asked about: the commits, each with the diff it is asked with; an option of the Ask AI dialog. */
interface AskTarget {
    @NotNull
    List<AskCommit> getCommits();

    /** The option's text in the dialog. */
    @NotNull
    String getDescription();
}
