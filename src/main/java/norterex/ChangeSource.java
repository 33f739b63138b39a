/*
 * Declares what a source of changes offers: its file system, path, state and owner, lookups that
 * may return null for a gitlink entry or work tree pair, and hunk creation and listing against a
 * CatFilterAccess. The apply methods write diff output. Two static helpers do this either by
 * printing a resolved tree key directly or by running DiffCommand through a DiffOutputHandler.
 */
package norterex;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ChangeSource {
	ObjectReader getFileSystem();

	RelativePath getPath();

	Object getState();

	Object getOwner();

	@Nullable
	GitlinkEntry findGitlink(Repository7 module) throws ConfigurationException;

	@Nullable
	WorkTreePair findStatus(CatFilterAccess repo) throws IOException;

	StageHunk createHunk(CatFilterAccess repo, boolean staged, boolean forHunks) throws IOException;

	@NotNull
	List<StageHunk> listHunks(@NotNull CatFilterAccess repo) throws IOException;

	void apply(@NotNull ItemList paths, @NotNull WriterFactory out, @NotNull LineSeparatorWriter colors, @NotNull Repository7 repo) throws IOException;

	void applyReverse(@NotNull ItemList paths, @NotNull WriterFactory out, @NotNull LineSeparatorWriter colors, @NotNull Repository7 repo) throws IOException;

	static void applyToTree(TreeKey keyType, @NotNull ItemList paths, @NotNull WriterFactory out, @NotNull LineSeparatorWriter colors) throws IOException {
		DiffPrinter.print(TreeKey.resolve(keyType), paths, out, colors);
	}

	static void applyToPath(TreeKey keyType, @Nullable RelativePath path, @NotNull ItemList paths, @NotNull WriterFactory out, @NotNull LineSeparatorWriter colors, @NotNull Repository7 repo) throws IOException {
		try {
			DiffCommand.run(keyType.getPath(), path, new DiffOutputHandler(paths, out, colors), repo, CommandOutput.DEFAULT);
		} catch (RepositoryException e) {
			// RepositoryException is wrapped so that this helper, like the apply methods, declares
			// only IOException.
			throw new IOException(e);
		}
	}

	@NotNull
	default ChangeSpec createEmptyState() {
		// Each call creates a new Object for the spec's last argument, so no two empty states
		// share it.
		final Object obj = new Object();
		return new ChangeSpec(getFileSystem().getPath(), ComparisonSource.NONE, null, null, obj);
	}
}
