/*
 * Adapts one submodule entry into a ChangeSource that compares either working tree against index
 * or index against HEAD. The constructor picks the mode once. findStatus and createHunk pick it
 * again from the entry's current index and working states. createEmptyState, listHunks, apply and
 * applyReverse reuse whatever mode was last stored, so they follow the most recent choice. Hunks
 * come from visiting the submodule node's index, content is read through the CatFilterAccess, and
 * applying changes goes to the static ChangeSource helpers with tree locations built from the
 * entry's index or working path.
 */
package norterex;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class SubmoduleChangeSource implements ChangeSource {
	private final SubmoduleEntry repository;
	/**
	 * Used when switching is off or nothing changed, and when it is available and the preference
	 * does not pick the secondary mode.
	 */
	@NotNull
	private final DiffMode primaryMode;
	/**
	 * Forced by preference NONE and chosen under PREFER_CURRENT when available; it is also paired
	 * with the entry in getOwner.
	 */
	@NotNull
	private final DiffMode secondaryMode;
	private final boolean allowSwitch;
	private final SubmodulePreference preference;
	private final DateFormatProvider formatProvider;
	/**
	 * Set by resolveMode, which every branch of assigns, so it is set once construction completes.
	 */
	private DiffMode mode;

	/**
	 * Visits the node's index from its key with a visitor that accepts no node and returns the
	 * visit result, or null when the node has no index; createEmptyState passes the result as its
	 * last argument.
	 */
	@Nullable
	static Object findMatch(@NotNull SubmoduleNode tree) {
		if (tree == null) {
			$$$reportNull$$$0(0);
		}

		NodeIndex index = tree.getIndex();
		return index != null ? index.visit(tree.getKey(), (p1, p2, p3, p4) -> {
			return false;
		}, VisitMode.DEFAULT) : null;
	}

	/**
	 * Each null reference argument raises IllegalArgumentException naming its parameter position.
	 * Fields are assigned before resolveMode because it reads the entry, both modes, the switch
	 * flag and the preference.
	 */
	public SubmoduleChangeSource(@NotNull SubmoduleEntry repository, @NotNull DiffMode primaryMode, @NotNull DiffMode secondaryMode, boolean allowSwitch, @NotNull SubmodulePreference preference, @NotNull DateFormatProvider formatProvider) {
		if (repository == null) {
			$$$reportNull$$$0(1);
		}

		if (primaryMode == null) {
			$$$reportNull$$$0(2);
		}

		if (secondaryMode == null) {
			$$$reportNull$$$0(3);
		}

		if (preference == null) {
			$$$reportNull$$$0(4);
		}

		if (formatProvider == null) {
			$$$reportNull$$$0(5);
		}

		this.repository = repository;
		this.primaryMode = primaryMode;
		this.secondaryMode = secondaryMode;
		this.allowSwitch = allowSwitch;
		this.preference = preference;
		this.formatProvider = formatProvider;
		this.resolveMode();
	}

	@Override
	public FileSystemNode getFileSystem() {
		return this.repository.getNode();
	}

	@Override
	public RelativePath getPath() {
		return this.repository.getPath();
	}

	@Override
	public Object getState() {
		return this.repository;
	}

	@Override
	public Object getOwner() {
		// Builds a fresh pair on each call, so two calls give distinct objects holding the same
		// entry and secondary mode.
		return new ChangeBatch(this.repository, this.secondaryMode);
	}

	@Override
	@NotNull
	public ChangeSpec createEmptyState() {
		// Uses the mode from the last choice: working tree when comparing working tree against
		// index, index otherwise.
		return new ChangeSpec(this.getFileSystem().getRoot(), this.mode == DiffMode.WORKING_TREE_VS_INDEX ? ComparisonSource.WORKING_TREE : ComparisonSource.INDEX, null, null, findMatch(this.repository.getNode()));
	}

	@Override
	@Nullable
	public GitlinkEntry findGitlink(Repository7 repository) throws ConfigurationException {
		// Returns null unless the entry's index state is exactly MODIFIED; otherwise it looks up
		// the gitlink at the index path using the given repository's settings.
		return this.repository.getIndexState() != IndexState.MODIFIED ? null : GitlinkEntry.find(this.repository.getIndexPath(), repository.getSettings());
	}

	@Override
	@Nullable
	public WorkTreePair findStatus(CatFilterAccess catFile) throws IOException {
		try {
			RelativePath path = this.repository.getPathInfo().getPath();
			// Choosing the mode again here also updates the stored mode, which later listHunks and
			// apply calls use.
			boolean isUnstaged = this.resolveMode();
			SubmoduleNode tree = this.repository.getNode();
			WorkTreeState cached;
			// Unstaged compares the index side against the working tree, and the index state is
			// passed to forPath; staged uses HEAD as the left side and the index as the right.
			if (isUnstaged) {
				cached = WorkTreeState.forStagedPath(path, tree, FileSource.INDEX, catFile);
				return WorkTreeState.pairOf(cached, WorkTreeState.forPath(path, tree, catFile, cached));
			} else {
				cached = WorkTreeState.forStagedPath(path, tree, FileSource.INDEX, catFile);
				return WorkTreeState.pairOf(WorkTreeState.forStagedPath(path, tree, FileSource.HEAD, catFile), cached);
			}
		} catch (RepositoryException e) {
			throw new IOException(e);
		}
	}

	@Override
	public StageHunk createHunk(CatFilterAccess catFile, boolean fromSubmodule, boolean readOnly) throws IOException {
		try {
			DateFormat fmt = this.formatProvider.getContext().getDateFormat();
			RelativePath path = this.repository.getPathInfo().getPath();
			RelativePath targetPath = path;
			PathMapping redirect = this.repository.getPathMapping();
			// Only a non-identity mapping replaces the path, so the reference comparison below is
			// true only in that case and lookups then fall back to the target.
			if (redirect != null && !redirect.isIdentity()) {
				targetPath = redirect.getTargetPath();
			}

			ContentSource modification = ConflictFileLoader.readContent(path, fmt, catFile);
			if (modification == null && targetPath != path) {
				modification = ConflictFileLoader.readContent(targetPath, fmt, catFile);
			}

			boolean isUnstaged = this.resolveMode();
			ContentSource original;
			boolean hasSource;
			// Unstaged: the content read above becomes the original, the working file becomes the
			// modification, and hasSource comes from the loaded pair's second value. Staged: the
			// original is the HEAD blob at the target path and hasSource is always true.
			if (isUnstaged) {
				original = modification;
				ChangeBatch tuple = ConflictFileLoader.loadContent(WorkingFile.of(catFile.getRepository().getDirectory(), path), catFile, path, fmt);
				modification = tuple != null ? (ContentSource) tuple.first : null;
				hasSource = tuple != null && (Boolean) tuple.second;
			} else {
				original = ConflictFileLoader.openBlob(catFile, targetPath, FileSource.HEAD, fmt);
				hasSource = true;
			}

			// Both sides must exist and the request must not come from a submodule; the first flag
			// also needs unstaged mode. Example: staged, both found, fromSubmodule false gives
			// false then true.
			boolean hasBoth = original != null && modification != null && !fromSubmodule;
			return new StageHunk(original, modification, isUnstaged && hasSource && hasBoth, hasSource && hasBoth, isUnstaged, readOnly, catFile, targetPath, path);
		} catch (RepositoryException e) {
			throw new IOException(e);
		}
	}

	@Override
	@NotNull
	public List listHunks(@NotNull CatFilterAccess catFile) throws IOException {
		if (catFile == null) {
			$$$reportNull$$$0(6);
		}

		SubmoduleNode tree = this.repository.getNode();
		NodeIndex index = tree.getIndex();
		// Without an index there is nothing to visit, so an immutable empty list is returned.
		if (index == null) {
			List empty = List.of();
			if (empty == null) {
				$$$reportNull$$$0(7);
			}

			return empty;
		} else {
			ArrayList items = new ArrayList();
			// Gathers the children of each visited node that matches this submodule node; the
			// visitor returns true only for matching nodes.
			index.visit(tree.getKey(), (file, children, staged, aborted) -> {
				if (!NodeMatcher.matches(file.getNode(), tree)) {
					return false;
				} else {
					items.addAll(children);
					return true;
				}
			}, VisitMode.DEFAULT);
			List hunks;
			// The stored mode is used as is: working tree against index gives unstage hunks, any
			// other mode gives stage hunks.
			if (this.mode == DiffMode.WORKING_TREE_VS_INDEX) {
				hunks = HunkCollector.collectUnstageHunks(catFile, items);
			} else {
				hunks = HunkCollector.collectStageHunks(catFile, items);
			}

			if (hunks == null) {
				$$$reportNull$$$0(8);
			}

			return hunks;
		}
	}

	@Override
	public void apply(@NotNull ItemList changes, @NotNull WriterFactory output, @NotNull LineSeparatorWriter colors, @NotNull Repository7 repository) throws IOException {
		if (changes == null) {
			$$$reportNull$$$0(9);
		}
		if (output == null) {
			$$$reportNull$$$0(10);
		}
		if (colors == null) {
			$$$reportNull$$$0(11);
		}
		if (repository == null) {
			$$$reportNull$$$0(12);
		}

		// Forward application works only in working-tree-against-index mode, and any other mode
		// throws BootstrapException. The target is the mapping's target path, or the index path
		// when there is no mapping.
		if (this.mode == DiffMode.WORKING_TREE_VS_INDEX) {
			RelativePath path = this.repository.getIndexPath();
			PathMapping redirect = this.repository.getPathMapping();
			RelativePath target = redirect != null ? redirect.getTargetPath() : path;
			ChangeSource.applyToPath(new TreeNode2(this.repository.getNode(), this.repository.getIndexPath()), target, changes, output, colors, repository);
		} else {
			throw new BootstrapException();
		}
	}

	@Override
	public void applyReverse(@NotNull ItemList changes, @NotNull WriterFactory output, @NotNull LineSeparatorWriter colors, @NotNull Repository7 repository) throws IOException {
		if (changes == null) {
			$$$reportNull$$$0(13);
		}

		if (output == null) {
			$$$reportNull$$$0(14);
		}

		if (colors == null) {
			$$$reportNull$$$0(15);
		}

		if (repository == null) {
			$$$reportNull$$$0(16);
		}

		// Working-tree mode reverses the changes on the tree at the working path; index mode
		// applies them at the index path with no target.
		if (this.mode == DiffMode.WORKING_TREE_VS_INDEX) {
			ChangeSource.applyToTree(new TreeNode2(this.repository.getNode(), this.repository.getWorkingPath()), changes, output, colors);
		} else {
			ChangeSource.applyToPath(new TreeNode2(this.repository.getNode(), this.repository.getIndexPath()), null, changes, output, colors, repository);
		}
	}

	@NotNull
	public DiffMode getMode() {
		if (mode == null) {
			$$$reportNull$$$0(17);
		}

		return mode;
	}

	// Chooses the diff mode from the available changes and the preference; true if working tree vs. index.
	private boolean resolveMode() {
		// INDEX_VS_HEAD is available when the index state counts as modified, and
		// WORKING_TREE_VS_INDEX when the working state is not unmodified.
		Set<Object> available = new HashSet<>();
		if (IndexState.isModified(this.repository.getIndexState())) {
			available.add(DiffMode.INDEX_VS_HEAD);
		}

		if (!FileStates.isUnmodified(this.repository.getWorkingState())) {
			available.add(DiffMode.WORKING_TREE_VS_INDEX);
		}

		// Example: primary WORKING_TREE_VS_INDEX, secondary INDEX_VS_HEAD, PREFER_DEFINED,
		// switching allowed, only the index changed. The set holds INDEX_VS_HEAD, the
		// PREFER_CURRENT branch is skipped and primary is absent, so the single available mode is
		// taken and false is returned.
		if (this.preference == SubmodulePreference.NONE) {
			this.mode = this.secondaryMode;
		} else if (!available.isEmpty() && this.allowSwitch) {
			if (available.contains(this.secondaryMode) && this.preference == SubmodulePreference.PREFER_CURRENT) {
				this.mode = this.secondaryMode;
			} else if (available.contains(this.primaryMode)) {
				this.mode = this.primaryMode;
			} else {
				// At this point the set is non-empty and lacks the primary mode; the check asserts
				// that exactly one mode remains before taking it.
				Check.isTrue(available.size() == 1);
				this.mode = (DiffMode) available.iterator().next();
			}
		} else {
			this.mode = this.primaryMode;
		}

		return this.mode == DiffMode.WORKING_TREE_VS_INDEX;
	}

	/**
	 * Codes 7, 8 and 17 report a null return with IllegalStateException. Other codes name the null
	 * parameter's zero-based position and throw IllegalArgumentException; for example, code 12
	 * reports argument 3.
	 */
	private static void $$$reportNull$$$0(int n) {
		String format;
		switch (n) {
			case 7:
			case 8:
			case 17:
				format = "@NotNull method must not return null";
				break;
			default:
				format = "Argument %s for @NotNull parameter must not be null";
		}

		int argCount;
		switch (n) {
			case 7:
			case 8:
			case 17:
				argCount = 0;
				break;
			default:
				argCount = 1;
		}

		Object[] args = new Object[argCount];
		switch (n) {
			case 2:
			case 10:
			case 14:
				args[0] = "1";
				break;
			case 3:
			case 11:
			case 15:
				args[0] = "2";
				break;
			case 4:
				args[0] = "4";
				break;
			case 5:
				args[0] = "5";
				break;
			case 7:
			case 8:
			case 17:
				break;
			case 12:
			case 16:
				args[0] = "3";
				break;
			default:
				args[0] = "0";
		}

		String message = String.format(format, args);
		RuntimeException exception;
		switch (n) {
			case 7:
			case 8:
			case 17:
				exception = new IllegalStateException(message);
				break;
			default:
				exception = new IllegalArgumentException(message);
		}

		throw exception;
	}
}
