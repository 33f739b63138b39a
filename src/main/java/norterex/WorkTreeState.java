/*
 * Describes a path as a possible nested repository: its resolved location, an optional commit id
 * with its Commit2 entry, and a status read from the nested repository. forPath checks the working
 * tree and the staged entry, while forStagedPath checks the file state in a given source. pairOf
 * joins two states only when at least one has a commit id. readStatus opens the nested repository
 * and falls back to an empty status on RepositoryException.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkTreeState {
	private static final Logger LOG = LoggerFactory.getLogger("norterex.changes");

	@NotNull
	private final WorkPath location;
	private final Commit2 entry;
	private final CommitId treeRef;
	@NotNull
	private final StatusInfo status;

	@Nullable
	public static WorkTreeState forPath(@NotNull RelativePath path, @NotNull ObjectReader vg, @NotNull CatFilterAccess access, @Nullable WorkTreeState defaultEntry) throws RepositoryException {
		final FileKind fileKind = FilePaths.getFileKind(RelativePath.resolveIn(vg.getPath(), path));

		final WorkPath location = new WorkPath(RelativePath.resolveIn(vg.getPath(), path));

		// A path that is not a directory gets a placeholder with no commit and an empty status,
		// but only when defaultEntry is non-null. The content of defaultEntry is never used.
		if (fileKind != FileKind.DIR) {
			return (defaultEntry != null) ? new WorkTreeState(location, null, null, StatusInfo.empty()) : null;
		}

		final Commit2 entry = access.getStagedFileInfo(path);
		if (entry == null) {
			return (defaultEntry != null) ? new WorkTreeState(location, null, null, StatusInfo.empty()) : null;
		} else {
			final StatusInfo status = readStatus(location, access);
			// The commit id comes from the staged entry, and the status is read from the
			// directory.
			return new WorkTreeState(location, entry.getId(), entry, status);
		}
	}

	@Nullable
	public static WorkTreeState forStagedPath(@NotNull RelativePath path, @NotNull ObjectReader vg, @Nullable FileSource location, @NotNull CatFilterAccess access) throws RepositoryException {
		final WorkPath workPath = new WorkPath(RelativePath.resolveIn(vg.getPath(), path));

		// Without a source location, the path is treated as an empty placeholder instead of being
		// rejected.
		if (location == null) {
			return new WorkTreeState(workPath, null, null, StatusInfo.empty());
		}

		final FileState status = access.getFileState(path, location);
		// Any state other than GITLINK rejects the path with null. No state at all yields an empty
		// placeholder.
		if (status != null && status != FileState.GITLINK) {
			return null;
		} else if (status == null) {
			return new WorkTreeState(workPath, null, null, StatusInfo.empty());
		} else {
			final StatusInfo mdStatus = readStatus(workPath, access);
			final ChangeBatch tree = access.getFileVersions(path, location);
			// The versions pair supplies the commit id as second and the entry as first.
			return new WorkTreeState(workPath, (CommitId) tree.second, (Commit2) tree.first, mdStatus);
		}
	}

	private WorkTreeState(@NotNull WorkPath location, @Nullable CommitId treeRef, @Nullable Commit2 entry, @NotNull StatusInfo status) {
		this.location = location;
		this.treeRef = treeRef;
		this.entry = entry;
		this.status = status;
	}

	@Nullable
	public static WorkTreePair pairOf(@Nullable WorkTreeState left, @Nullable WorkTreeState right) {
		if (left == null || right == null) {
			return null;
		} else if (left.treeRef != null || right.treeRef != null) {
			return new WorkTreePair(left, right);
		} else {
			return null;
		}
	}

	@NotNull
	public WorkPath getLocation() {
		return location;
	}

	@Nullable
	public CommitId getTree() {
		return treeRef;
	}

	public boolean hasTree() {
		return treeRef != null;
	}

	@Nullable
	public Commit2 getEntry() {
		return entry;
	}

	@NotNull
	public StatusInfo getStatus() {
		return status;
	}

	@NotNull
	private static StatusInfo readStatus(@NotNull WorkPath location, @NotNull CatFilterAccess access) {
		final Path path = location.getPath();
		try {
			final FileSystemAccess context = access.getRepository().getFileSystem();
			// Try-with-resources closes the opened repository once its status has been read.
			try (final Repository6 repository = Repository6.open(path, Repository6.findWorkingTree(path, context), context)) {
				return StatusInfo.read(repository, Remotes.of(repository.getConfig()));
			}
		} catch (RepositoryException e) {
			// The failure is logged and turned into an empty status, so callers never receive this
			// exception.
			LOG.error(e);
			return StatusInfo.empty();
		}
	}
}
