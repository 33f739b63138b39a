package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AgentSessionFactory {
  public static @NotNull AgentSession createConversation(
      @NotNull Identified runtime,
      @NotNull ConversationRef ref,
      @NotNull List<@NotNull RefSelection> refs,
      @Nullable BranchRef2 worktreeBranch,
      boolean force,
      boolean isolate
  ) throws IOException {
    UUID id = UUID.randomUUID();
    String storagePtr = UuidCodec.uuidToString(UUID.randomUUID());
    List<RefSelection> targets = refs.stream().map(RefSelection::getTarget).toList();
    boolean auto = force || isolate;
    LaunchPlan launch = AgentLaunchPlans.planLaunch(targets, storagePtr, auto);
    BranchRef2 checkoutBranch = resolveBranch(ref, launch.getBranch());
    BranchRef2 branchListDisplay = findExecutionBranch(ref);
    Path worktree = AgentPaths.resolveWorktreePath(ref.getRepoPath(), ref.getStorageDir(), storagePtr, isolate);
    Path chatdir = AgentPaths.resolveOptionalSubPath(ref.getStorageDir(), storagePtr);
    AgentRequest2 request = buildRequest(refs, branchListDisplay, worktreeBranch, checkoutBranch);
    ConversationContext context = new ConversationContext(
        ref, refs, runtime, targets, worktree, chatdir, isolate,
        request, storagePtr, checkoutBranch, branchListDisplay, worktreeBranch);
    return new AgentSession(id, RunMode.NEW, true, null, context, 1,
        new Transcript(storagePtr, List.of(), false), launch.getTargets(), auto);
  }

  public static @NotNull AgentSession restoreConversation(
      @NotNull ConversationContext context,
      @NotNull RunMode mode,
      @Nullable String externalId,
      int turnCount,
      @NotNull Transcript transcript,
      @NotNull Supplier<@NotNull UUID> idSupplier,
      boolean force
  ) throws IOException {
    boolean auto = force || context.isForceRefresh();
    ResolvedPlan plan = AgentLaunchPlans.planLaunchWithBranch(
        context.getTargets(), context.getBranch(), auto);
    return new AgentSession(idSupplier.get(), mode, false, externalId, context, turnCount,
        transcript, plan.getTargets(), false);
  }

  private static @NotNull AgentRequest2 buildRequest(
      @NotNull List<@NotNull RefSelection> refs,
      @Nullable BranchRef2 branchList,
      @Nullable BranchRef2 branchListRef,
      @NotNull BranchRef2 comparisonRef
  ) {
    return AgentRequest2.create(
        refs.stream().map(RefSelection::getTarget).toList(),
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
    BranchRef2 executionBranch = ref.getExecutionBranch();
    if (executionBranch != null && !executionBranch.getName().isBlank()) {
      return executionBranch;
    }
    throw new IOException("Agent execution branch is missing for this repository.");
  }

  private static @Nullable BranchRef2 findExecutionBranch(@NotNull ConversationRef ref) {
    BranchRef2 executionBranch = ref.getExecutionBranch();
    return executionBranch == null || executionBranch.getKey().isBlank() ? null : executionBranch;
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
