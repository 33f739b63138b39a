package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The commits selected for a squash, newest first (the graph's row order). */
public interface SquashSelection {
    @NotNull
    List<? extends SquashableCommit> getCommits();
}
