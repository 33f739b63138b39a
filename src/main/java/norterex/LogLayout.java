package norterex;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The refs of a log's graph as a log context reads them (LogContextImpl; LogCache makes it with LogLayout.of). */
public interface LogLayout {
    /** The branch HEAD is on; null when detached. */
    @Nullable
    BranchRef2 getHead();

    /** The labels of the graph's refs, by name. */
    @NotNull
    Map<String, Set<String>> getRefLabels();

    @NotNull
    MetaInfo getMetaInfo();
}
