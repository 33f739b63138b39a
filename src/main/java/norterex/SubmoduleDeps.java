/*
 * Bundles the collaborators that SubmoduleLinkHandler.open uses to open a submodule commit: the
 * action sink, the refresher and the error callback, along with settings, a repository view and an
 * executor.
 */
package norterex;

import java.util.concurrent.Executor;

public class SubmoduleDeps {
	final BranchActionSink repoContext;
	final Target refresher;
	final ViewSettings settings;
	final RepositoryView repository;
	final Executor executor;
	final ErrorReporter callback;

	public SubmoduleDeps(BranchActionSink repoContext, Target refresher, ViewSettings settings, RepositoryView repository, Executor executor, ErrorReporter callback) {
		this.repoContext = repoContext;
		this.refresher = refresher;
		this.settings = settings;
		this.repository = repository;
		this.executor = executor;
		this.callback = callback;
	}
}
