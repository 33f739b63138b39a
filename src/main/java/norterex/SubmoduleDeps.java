package norterex;

import java.util.concurrent.Executor;

public class SubmoduleDeps {
	final BranchActionSink repoContext;
	final RefreshHandler refresher;
	final DetailsSettings settings;
	final RepositoryService repository;
	final Executor executor;
	final ErrorReporter callback;

	public SubmoduleDeps(BranchActionSink repoContext, RefreshHandler refresher, DetailsSettings settings, RepositoryService repository, Executor executor, ErrorReporter callback) {
		this.repoContext = repoContext;
		this.refresher = refresher;
		this.settings = settings;
		this.repository = repository;
		this.executor = executor;
		this.callback = callback;
	}
}
