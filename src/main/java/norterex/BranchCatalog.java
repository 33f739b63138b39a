/*
 * Reads a repository's git config once and records, for each branch subsection, the remote branch
 * it tracks. findTracking then maps a remote branch back to its local branch by a scan.
 */
package norterex;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A repository's local branches with the remote branches they track (their git config's branch.NAME.remote/merge). */
final class BranchCatalog {
    @NotNull
    private final Map<String, BranchRef2> upstreams;

    private BranchCatalog(@NotNull Map<String, BranchRef2> upstreams) {
        this.upstreams = upstreams;
    }

    @NotNull
    static BranchCatalog forConversation(@NotNull ConversationRef conversation) {
        final Map<String, BranchRef2> upstreams = new LinkedHashMap<>();
        final Repository config = conversation.getConfigFile();
        for (String branch : config.getSubsections("branch")) {
            final String remote = config.getString("branch", branch, "remote");
            final String merge = config.getString("branch", branch, "merge");
            // A branch whose remote or merge is missing, or whose merge is not under refs/heads/,
            // is kept with a null upstream. For example, remote origin with merge refs/heads/main
            // gives origin's main.
            upstreams.put(branch, remote != null && merge != null && merge.startsWith("refs/heads/")
                                  ? BranchRef2.createRemote(remote, merge.substring("refs/heads/".length())) : null);
        }
        return new BranchCatalog(upstreams);
    }

    /** The local branch that tracks the remote branch, else null. */
    @Nullable
    BranchRef2 findTracking(@NotNull BranchRef2 remoteBranch) {
        // The scan runs in config order, so when two branches track the same remote branch the
        // first one wins. Null upstreams never match.
        for (Map.Entry<String, BranchRef2> entry : upstreams.entrySet()) {
            if (remoteBranch.equals(entry.getValue())) {
                return BranchRef2.forLocalBranch(entry.getKey());
            }
        }
        return null;
    }
}
