/*
 * Has an identity object and a commit id, which may be null.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Identifiable {
    @NotNull
    Object getIdentity();

    @Nullable
    CommitId getCommitId();
}
