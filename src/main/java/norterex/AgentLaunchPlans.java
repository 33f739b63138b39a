/*
 * Works out the agent branch and target commits for an agent launch. planLaunch names a local
 * branch "agent/" followed by the first 16 characters of the agent id, after it is parsed by
 * UuidCodec and written back out as a string, and pairs that branch with the first current tip.
 * planLaunchWithBranch requires that an existing branch was passed in. resolveTargets decides
 * which commits are reported and whether the branch advanced.
 */
package norterex;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AgentLaunchPlans {
    public static boolean isAgentBranch(@NotNull BranchRef2 ref) {
        return ref.isLocalBranch() && ref.getShortName().startsWith("agent/");
    }

    static @NotNull LaunchPlan planLaunch(@NotNull List<CommitId> currentTips, @NotNull String agentId, boolean advanceBranch) throws IOException {
        if (!advanceBranch) {
            return new LaunchPlan(null, null);
        }
        return new LaunchPlan(agentBranchFor(agentId), firstTarget(currentTips));
    }

    static @NotNull ResolvedPlan planLaunchWithBranch(@NotNull List<CommitId> currentTips, @Nullable BranchRef2 failure, boolean advanceBranch) throws IOException {
        if (!advanceBranch) {
            return new ResolvedPlan(null);
        }
        if (failure == null) {
            throw new IOException("Agent launcher branch is missing for this conversation.");
        }
        return new ResolvedPlan(firstTarget(currentTips));
    }

    /**
     * If any of the three nullable inputs is null, the prefix is returned unadvanced, whatever
     * advanceBranch says. If the two commits differ, only session is reported, unadvanced.
     * advanceBranch matters only when both commits are equal.
     */
    static @NotNull TargetSelection resolveTargets(@NotNull List<CommitId> prefix, @Nullable BranchRef2 branchId, @Nullable CommitId failure, boolean advanceBranch, @Nullable CommitId session) {
        if (branchId == null || failure == null || session == null) {
            return TargetSelection.unadvanced(prefix);
        }
        if (!Objects.equals(failure, session)) {
            return new TargetSelection(false, List.of(session));
        }
        return advanceBranch ? new TargetSelection(true, prefix) : TargetSelection.unadvanced(prefix);
    }

    private static @NotNull BranchRef2 agentBranchFor(@NotNull String tip) {
        return BranchRef2.forLocalBranch("agent/" + agentHash(tip));
    }

    private static @NotNull String agentHash(@NotNull String tip) {
        return UuidCodec.uuidToString(toUuid(tip)).substring(0, 16);
    }

    private static @NotNull UUID toUuid(@NotNull String value) {
        return UuidCodec.parseUuid(value);
    }

    /**
     * An empty tip list is reported as an IOException rather than a NoSuchElementException from
     * getFirst.
     */
    private static @NotNull CommitId firstTarget(@NotNull List<CommitId> tips) throws IOException {
        if (tips.isEmpty()) {
            throw new IOException("Agent launcher branch requires at least one target commit.");
        }
        return tips.getFirst();
    }
}
