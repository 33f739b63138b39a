/*
 * Applies an active branch update that points the snapshot's ref at a commit. The commit comes
 * from the commit data or, failing that, from the commit entries. Deleted snapshots are not
 * accepted.
 */
package norterex;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public final class RefCommitAction extends RefAction {
	public RefCommitAction(final StateProvider stateProvider) {
		super(stateProvider);
	}

	@Override
	protected boolean accepts(final @NotNull BranchSnapshot branch) {
		return !branch.isDeleted();
	}

	@Override
	protected void run(final @NotNull BranchSnapshot branch, final @NotNull ConversationRef conversation, final @NotNull ActionContext ctx, final @NotNull ActionEnvironment env) {
		CommitId commitId = ctx.getCommitData().getCommitId();
		if (commitId == null) {
			// fall back to the last entry that refers to the branch's ref
			for (CommitEntry entry : ctx.getCommitData().getEntries()) {
				// The id is overwritten on every match, so if entries A and B both name the ref,
				// B's key is used.
				if (entry.getItems().stream().anyMatch(item -> Objects.equals(item, branch.getRef()))) {
					commitId = entry.getKey();
				}
			}
		}
		// Fails here when neither the commit data nor any entry yields a commit.
		Check.notNull(commitId, "no-commit-id");
		CommitOperations.run(ctx.getConversation(), List.of(new BranchUpdate(commitId, branch.getRef(), BranchStatus.ACTIVE)), env);
	}
}
