/*
 * Refreshes a repository model's CI state as one step of the model's refresh chain. createState
 * builds a CiSession from the CI service's operations, or returns null so the step is skipped.
 * refresh asks that session for new CI state and returns a replaced model only when the session
 * produced a different object.
 */
package norterex;

import java.nio.file.Path;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.miratra.norterex.AppContext;

class CiRefreshStep implements RefreshStep<CiSession> {

	public CiRefreshStep(@NotNull CiService ciService, boolean silent) {
		this.ciService = ciService;
		this.silent = silent;
	}

	@Override
	public String name() {
		return "CI";
	}

	@Override
	public @Nullable CiSession createState(@NotNull RepoModel model, @NotNull AppContext context) {
		var ref = model.getRepoInfo();
		if (ref == null)
			return null;

		var ops = ciService.createOperations(ref, silent);
		if (ops == null)
			return null;

		return new CiSession(ops, model.getCi());
	}

	@Override
	public @Nullable ChangeBatch refresh(RepoModel model, CiSession session, RefreshRequest request, @NotNull Progress progress) throws RepositoryException {
		var root = model.getRepoInfo();
		var uiState = model.getUiState();
		var config = model.getConfig();
		if (root == null || uiState == null || config == null)
			return null;

		var newCi = session.refresh(root, model.getStatus().getEntries(), progress);
		// The check is by identity: when the session hands back the same CI instance, null tells
		// the caller nothing changed. The batch's false means the steps need not run again.
		if (newCi == model.getCi())
			return null;

		return new ChangeBatch(RepoModel.withCi(model, newCi), false);
	}

	@Override
	public @NotNull Set<Path> filterPaths(Set<Path> paths, boolean complete) {
		return paths;
	}

	private final @NotNull CiService ciService;
	private final boolean silent;
}
