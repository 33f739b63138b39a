package norterex;

import org.jetbrains.annotations.NotNull;

/** A local branch and the remote branch it tracks. */
public record TrackingPair(@NotNull BranchRef2 localRef, @NotNull BranchRef2 remoteRef) {
    @NotNull
    public BranchRef2 getRemoteRef() {
        return remoteRef;
    }
}
