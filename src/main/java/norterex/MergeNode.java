package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** A history row whose commit is compared with its first parent unless its slot names another commit. */
public interface MergeNode extends HistoryRow {
    /** The commit's parents (CommitId), first parent first; empty for a root commit. */
    @NotNull
    List getParents();
}
