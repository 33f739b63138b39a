package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The laid-out commits of a log as the graph's styles and painters read them.
 */
public interface GraphModel {
    /** The commits in row order. */
    @NotNull
    List<CommitEntry> getCommits();
}
