package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The hosting provider's pull-request state of a repository, as the model shows it.
 */
public interface WorkingStatus {
    WorkingStatus EMPTY = List::of;

    @NotNull
    List<? extends Entry> getEntries();

    /**
     * One pull request, with the ref it points at.
     */
    interface Entry {
        @Nullable
        CommitRef getRef();
    }
}
