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
		final FileKind fileKind = FilePaths.getFileKind(vg.resolve(path));

		final WorkPath location = new WorkPath(vg.resolve(path));

		if (fileKind != FileKind.DIR) {
			return (defaultEntry != null) ? new WorkTreeState(location, null, null, StatusInfo.empty()) : null;
		}

		final Commit2 entry = access.findCommit(path);
		if (entry == null) {
			return (defaultEntry != null) ? new WorkTreeState(location, null, null, StatusInfo.empty()) : null;
		} else {
			final StatusInfo status = readStatus(location, access);
			return new WorkTreeState(location, entry.getId(), entry, status);
		}
	}

	@Nullable
	public static WorkTreeState forStagedPath(@NotNull RelativePath path, @NotNull ObjectReader vg, @Nullable Location location, @NotNull CatFilterAccess access) throws RepositoryException {
		final WorkPath workPath = new WorkPath(vg.resolve(path));

		if (location == null) {
			return new WorkTreeState(workPath, null, null, StatusInfo.empty());
		}

		final FileStatus status = access.getStatus(path, location);
		if (status != null && status != FileStatus.UNCHANGED) {
			return null;
		} else if (status == null) {
			return new WorkTreeState(workPath, null, null, StatusInfo.empty());
		} else {
			final StatusInfo mdStatus = readStatus(workPath, access);
			final SquashResolution tree = access.resolveTree(path, location);
			return new WorkTreeState(workPath, (CommitId) tree.commitId, (Commit2) tree.commit, mdStatus);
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
			final RepositoryContext context = access.getRepository().getContext();
			try (final Repository6 repository = Repository6.open(path, Repository6.findWorkingTree(path, context.getOptions()), context)) {
				return StatusInfo.read(repository, Remotes.load(repository));
			}
		} catch (RepositoryException e) {
			LOG.error(e);
			return StatusInfo.empty();
		}
	}
}
