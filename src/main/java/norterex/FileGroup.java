package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A group of the branch list: refs sharing a folder ("feature/"), or a single ungrouped ref (no name). */
final class FileGroup {
    private final @Nullable String name;
    private final @NotNull List<BranchRef2> refs;

    FileGroup(@Nullable String name, @NotNull List<BranchRef2> refs) {
        this.name = name;
        this.refs = List.copyOf(refs);
    }

    public @Nullable String getName() {
        return name;
    }

    public @NotNull List<BranchRef2> getRefs() {
        return refs;
    }
}
