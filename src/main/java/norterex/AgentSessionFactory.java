/*
 * Builds the PreparedLaunch values that start a new conversation or resume a saved one. A new
 * conversation gets a random id and a separate random UUID encoded as a storage key, which names
 * its worktree and chat directory and feeds the launch plan. A restored conversation keeps its
 * saved context and transcript, re-plans only the targets, and takes its id from the caller's
 * supplier.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AgentSessionFactory {
  public static @NotNull PreparedLaunch createConversation(
      @NotNull Identified runtime,
      @NotNull ConversationRef ref,
      @NotNull List<@NotNull CommitId> refs,
      @Nullable BranchRef2 worktreeBranch,
      boolean force,
      boolean isolate
  ) throws IOException {
    UUID id = UUID.randomUUID();
    // This key is independent of id; the launch plan, both path helpers and the empty transcript
    // all receive it, so they refer to the same storage.
    String storagePtr = UuidCodec.uuidToString(UUID.randomUUID());
    // The immutable copy becomes the targets, while the request and the context still receive the
    // raw refs list.
    List<CommitId> targets = List.copyOf(refs);
    // Either flag turns on automatic planning; for example, force=false with isolate=true still
    // gives auto=true.
    boolean auto = force || isolate;
    LaunchPlan launch = AgentLaunchPlans.planLaunch(targets, storagePtr, auto);
    // The plan's branch wins; without one the repository branch is used, and a missing or blank
    // one aborts creation with an IOException.
    BranchRef2 checkoutBranch = resolveBranch(ref, launch.getBranch());
    BranchRef2 branchListDisplay = findExecutionBranch(ref);
    Path worktree = AgentPaths.resolveWorktreePath(ref.getPath(), ref.getRepoDir(), storagePtr, isolate);
    Path chatdir = AgentPaths.resolveOptionalSubPath(ref.getRepoDir(), storagePtr);
    // The request receives the checkout branch's full name, the execution branch's full name and
    // the worktree branch's short name, and blank names become null.
    AgentRequest2 request = buildRequest(refs, branchListDisplay, worktreeBranch, checkoutBranch);
    ConversationContext context = new ConversationContext(
        ref, refs, runtime, targets, worktree, chatdir, isolate,
        request, storagePtr, checkoutBranch, branchListDisplay, worktreeBranch);
    return new PreparedLaunch(id, RunMode.NEW, true, null, context, 1,
        new Transcript(storagePtr, List.of(), false), launch.getTargets(), auto);
  }

  public static @NotNull PreparedLaunch restoreConversation(
      @NotNull ConversationContext context,
      @NotNull RunMode mode,
      @Nullable String externalId,
      int turnCount,
      @NotNull Transcript transcript,
      @NotNull Supplier<@NotNull UUID> idSupplier,
      boolean force
  ) throws IOException {
    // A managed context turns on automatic planning just as force does, and targets are re-planned
    // against the saved branch.
    boolean auto = force || context.isManaged();
    ResolvedPlan plan = AgentLaunchPlans.planLaunchWithBranch(
        context.getTargets(), context.getBranch(), auto);
    return new PreparedLaunch(idSupplier.get(), mode, false, externalId, context, turnCount,
        transcript, plan.getTargets(), false);
  }

  private static @NotNull AgentRequest2 buildRequest(
      @NotNull List<@NotNull CommitId> refs,
      @Nullable BranchRef2 branchList,
      @Nullable BranchRef2 branchListRef,
      @NotNull BranchRef2 comparisonRef
  ) {
    return AgentRequest2.create(
        refs,
        comparisonRef.getName(),
        extractBranchKey(branchList),
        extractBranchName(branchListRef)
    );
  }

  private static @NotNull BranchRef2 resolveBranch(
      @NotNull ConversationRef ref,
      @Nullable BranchRef2 branchList
  ) throws IOException {
    if (branchList != null) {
      return branchList;
    }
    BranchRef2 executionBranch = ref.getBranch();
    if (executionBranch != null && !executionBranch.getName().isBlank()) {
      return executionBranch;
    }
    throw new IOException("Agent execution branch is missing for this repository.");
  }

  /**
   * Unlike resolveBranch, this treats a missing or blank execution branch as absent instead of
   * failing.
   */
  private static @Nullable BranchRef2 findExecutionBranch(@NotNull ConversationRef ref) {
    BranchRef2 executionBranch = ref.getBranch();
    return executionBranch == null || executionBranch.getName().isBlank() ? null : executionBranch;
  }

  private static @Nullable String extractBranchName(@Nullable BranchRef2 branch) {
    if (branch == null) {
      return null;
    }
    String name = branch.getShortName();
    return name.isBlank() ? null : name;
  }

  private static @Nullable String extractBranchKey(@Nullable BranchRef2 branch) {
    if (branch == null) {
      return null;
    }
    String key = branch.getName();
    return key.isBlank() ? null : key;
  }
}
