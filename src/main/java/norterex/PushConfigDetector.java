package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Finds where a branch is pushed to and whether it must be pushed (see {@link PushConfig}). */
final class PushConfigDetector {
    private PushConfigDetector() {
    }

    /**
     * For a local branch: the remote and branch it tracks (the tracking of the shown repository's branches), to be pushed
     * while it has commits the tracked one lacks; tracking none, the primary remote's branch of its name, to be pushed.
     * For a remote branch: that branch, already pushed. Null when the repository has no such remote.
     */
    @Nullable
    static PushConfig detect(@NotNull BranchRef2 branch, @NotNull CommitId commit, @NotNull ConversationRef repository,
                             @NotNull TrackingInfo tracking, @Nullable PushOptions options, @NotNull ErrorReporter owner) {
        if (branch.isRemoteBranch()) {
            final Remote remote = findRemote(repository, branch);
            return remote != null ? new PushConfig(remote, branch, false) : null;
        }
        for (RefItem item : tracking.getBranches()) {
            if (item.getRef().equals(branch) && item.getTrackingRef() != null) {
                final Remote remote = findRemote(repository, item.getTrackingRef());
                if (remote == null) {
                    return null;
                }
                final boolean ahead = !(item instanceof CurrentBranchItem current) || current.getAheadCount() != 0
                                      || !commit.equals(item.getCommitId());
                return new PushConfig(remote, item.getTrackingRef(), ahead);
            }
        }
        final Remote primary = repository.getRemotes().getPrimary();
        return primary != null ? new PushConfig(primary, null, true) : null;
    }

    @Nullable
    private static Remote findRemote(@NotNull ConversationRef repository, @NotNull BranchRef2 remoteBranch) {
        final RemoteInfo info = remoteBranch.getRemoteInfo();
        for (Remote remote : repository.getRemotes().getAll()) {
            if (info != null && remote.getName().equals(info.getName())) {
                return remote;
            }
        }
        return null;
    }
}
