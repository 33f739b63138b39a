package norterex;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ChangeSource {
	ObjectReader getReader();

	RelativePath getPath();

	Object getFirstKey();

	Object getSecondKey();

	@Nullable
	GitlinkEntry getGitlinkEntry(Repository7 module) throws ConfigurationException;

	@Nullable
	WorkTreePair getWorkTreePair(CatFilterAccess repo) throws IOException;

	StageHunk createHunk(CatFilterAccess repo, boolean staged, boolean forHunks) throws IOException;

	@NotNull
	List<StageHunk> collectHunks(@NotNull CatFilterAccess repo) throws IOException;

	void printFirst(@NotNull ItemList<RelativePath> paths, @NotNull WriterFactory out, @NotNull LineSeparatorWriter colors, @NotNull Repository7 repo) throws IOException;

	void printSecond(@NotNull ItemList<RelativePath> paths, @NotNull WriterFactory out, @NotNull LineSeparatorWriter colors, @NotNull Repository7 repo) throws IOException;

	static void print(TreeKey keyType, @NotNull ItemList<RelativePath> paths, @NotNull WriterFactory out, @NotNull LineSeparatorWriter colors) throws IOException {
		DiffPrinter.print(TreeKey.resolve(keyType), paths, out, colors);
	}

	static void printPaths(TreeKey keyType, @Nullable RelativePath path, @NotNull ItemList<RelativePath> paths, @NotNull WriterFactory out, @NotNull LineSeparatorWriter colors, @NotNull Repository7 repo) throws IOException {
		try {
			DiffCommand.run(keyType.getValue(), path, new DiffOutputHandler(paths, out, colors), repo, CommandOutput.DEFAULT);
		} catch (RepositoryException e) {
			throw new IOException(e);
		}
	}

	@NotNull
	default ChangeSpec createChangeSpec() {
		final Object obj = new Object();
		return new ChangeSpec(getReader().getRoot(), ComparisonSource.NONE, null, null, obj);
	}
}
