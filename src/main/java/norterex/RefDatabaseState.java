package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * All refs of a repository as read at one time, with the repository format version.
 */
public final class RefDatabaseState {
    @NotNull public final List<Ref> refs;
    @Nullable public final Integer version;

    RefDatabaseState(@NotNull List<Ref> refs, @Nullable Integer version) {
        this.refs = refs;
        this.version = version;
    }
}
