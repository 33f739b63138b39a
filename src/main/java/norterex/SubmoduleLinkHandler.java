/*
 * Handles links in the submodule details panel. A commit link naming the commit the shown
 * submodule points to opens in the submodule repository; every other link goes to the inherited
 * handler.
 */
package norterex;

import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

class SubmoduleLinkHandler extends DetailsActionProvider {
	final SubmoduleDeps context2;
	/**
	 * Its submodule field is read on each open, so link handling follows the latest setSubmodule
	 * call.
	 */
	final SubmoduleView owner;


	SubmoduleLinkHandler(SubmoduleView submoduleView, DetailsListener listener, WorkspaceStore workspaceStore, RepositoryView repositoryProvider, Executor executor, ErrorReporter errorReporter, RepoSettings settings, Preferences preferences, SubmoduleDeps submoduleDeps) {
		super(listener, workspaceStore, repositoryProvider, executor, errorReporter, settings, preferences);
		owner = submoduleView;
		context2 = submoduleDeps;
	}

	@Override
	public void open(@NotNull String link, Object data) {
		if (link == null) {
			$$$reportNull$$$0(0);
		}

		CommitRef target = CommitRef.parseCommitHref(link);
		CommitId id = target != null ? target.getCommitId() : null;
		// Falls through to the superclass when the link is not a commit, when the id differs from
		// the submodule's tree id, or when the submodule has no loaded commit entry.
		if (id != null && owner.submodule != null && id.equals(owner.submodule.getTree())) {
			TreeNode2 location = new TreeNode2(Check.notNull(owner.submodule).getLocation(), RelativePath.ROOT);
			if (owner.submodule.getEntry() != null) {
				context2.repoContext.handle(location, CommitSelection.of(id), context2.refresher, new ReportingHandler(context2.callback));
				return;
			}
		}

		super.open(link, data);
	}

	private static void $$$reportNull$$$0(int n) {
		String message = String.format("Argument %s for @NotNull parameter must not be null", "0");
		throw new IllegalArgumentException(message);
	}
}
