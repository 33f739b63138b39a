package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HunkCollector {
	/**
	 * Formatter that is not expected to be invoked; throws if it is.
	 */
	static final PointerFormatter UNSUPPORTED = l ->
	{
		throw new BootstrapException();
	};

	/**
	 * Creates stage hunks from a list of entries.
	 *
	 * @param repo the filter access to the repository
	 * @param hunks the entries to create hunks for
	 * @return the list of hunks to stage
	 * @throws IOException on repository errors
	 */
	@NotNull
	public static List<StageHunk> collectStageHunks(@NotNull CatFilterAccess repo, @NotNull Collection<? extends HunkEntry> hunks) throws IOException {
		try {
			final List<StageHunk> result = new ArrayList<>();

			for (final HunkEntry hunk : hunks) {
				final HunkKind kind = hunk.getKind();
				if (!HunkKind.isValid(kind) || kind == HunkKind.NONE) {
					continue;
				}

				final RelativePath targetPath = hunk.getPath();

				RelativePath leftSide;
				RelativePath rightSide;
				leftSide = (kind == HunkKind.THEIRS) ? null : targetPath;
				rightSide = (kind == HunkKind.OURS) ? null : targetPath;
				final ConflictInfo parts = hunk.getConflict();

				if (parts != null && !parts.isResolved()) {
					if (parts.isIgnored()) {
						continue;
					} else if (kind == HunkKind.THEIRS) {
						leftSide = parts.getResolvedPath();
					}
				}

				final FileModeType leftSideMode = (leftSide != null) ? repo.getFileMode(leftSide, FileSource.HEAD) : null;
				final FileModeType rightSideMode = (rightSide != null) ? repo.getFileMode(rightSide, FileSource.INDEX) : null;
				// Only regular files can be staged as hunks.
				if (leftSide != null && (leftSideMode == null || !FileModeType.isFileType(leftSideMode)) || rightSide != null && (
						rightSideMode == null || !FileModeType.isFileType(rightSideMode)
				)) {
					continue;
				}

				final LfsBlob leftBlob = (leftSide != null) ? ConflictFileLoader.openBlob(repo, leftSide, FileSource.HEAD, UNSUPPORTED) : null;
				final LfsBlob rightBlob = (rightSide != null) ? ConflictFileLoader.openBlob(repo, rightSide, FileSource.INDEX, UNSUPPORTED) : null;

				result.add(new StageHunk(leftBlob, rightBlob,
						false,
						false,
						false,
						false,
						repo, ((leftSide != null) ? leftSide : targetPath),
						((rightSide != null) ? rightSide : targetPath)
				));
			}

			return result;
		} catch (RepositoryException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Creates hunks between the index and the working tree files for the given entries.
	 *
	 * @param repo the filter access to the repository
	 * @param hunks the entries to create hunks for
	 * @return the list of hunks
	 * @throws IOException on repository errors
	 */
	@NotNull
	public static List<StageHunk> collectUnstageHunks(@NotNull CatFilterAccess repo, @NotNull Collection<? extends HunkEntry> hunks) throws IOException {
		try {
			final List<StageHunk> result = new ArrayList<>();
			final Path repoGitDir = repo.getRepository().getWorkTree();

			for (final HunkEntry hunk : hunks) {
				final LineSide side = hunk.getSide();

				if (!isHunkIncluded(hunk, side)) {
					continue;
				}

				final RelativePath targetPath = hunk.getTargetPath();
				RelativePath leftSide;
				RelativePath rightSide;

				leftSide = (side == LineSide.right) ? null : hunk.getPath();
				rightSide = (side == LineSide.left) ? null : targetPath;
				final ConflictInfo parts = hunk.getConflict();

				if (parts != null && parts.isResolved()) {
					if (parts.isIgnored()) {
						continue;
					} else {
						leftSide = parts.getResolvedPath();
					}
				}

				if (leftSide != null) {
					final FileModeType fileMode = repo.getFileMode(leftSide, FileSource.INDEX);

					if (fileMode == null || fileMode == FileModeType.MISSING) {
						leftSide = null;
					} else if (!FileModeType.isFileType(fileMode)) {
						continue;
					}
				}

				final Path rightFile = (rightSide != null) ? RelativePath.resolveIn(repoGitDir, rightSide) : null;
				// Skip non-file working tree entries and entries without any side.
				if (rightFile != null && FilePaths.getFileKind(rightFile) != FileKind.FILE || leftSide == null && rightSide == null) {
					continue;
				}

				final LfsBlob leftBlob = (leftSide != null) ? ConflictFileLoader.openBlob(repo, leftSide, FileSource.INDEX, UNSUPPORTED) : null;
				final ChangeBatch loaded = (rightSide != null) ? ConflictFileLoader.loadContent(
						RelativePath.resolveIn(repoGitDir, rightSide),
						repo,
						rightSide,
						UNSUPPORTED
				) : null;
				final ContentSource rightBlob = (loaded != null) ? (ContentSource) loaded.first : null;

				result.add(new StageHunk(leftBlob, rightBlob,
						false,
						false,
						true,
						false,
						repo, ((leftSide != null) ? leftSide : targetPath),
						((rightSide != null) ? rightSide : targetPath)
				));
			}

			return result;
		} catch (RepositoryException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Same, but for two given commits.
	 *
	 * @param repo the repository context to read hunks from
	 * @param commit1 the first commit (left)
	 * @param commit2 the second commit (right)
	 * @return a list of all hunks between commit1 and commit2
	 */
	@NotNull
	public static List<StageHunk> collectHunksBetween(@NotNull CatFilterAccess repo, @Nullable CommitId commit1, @NotNull CommitId commit2) throws IOException {
		// No first commit: nothing to compare.
		if (commit1 == null) {
			return List.of();
		}

		try {
			final List<StageHunk> result = new ArrayList<>();

			final Repository6 rawRepo = repo.getRepository().getRepository();
			final FileSource side1 = FileSource.of(new CommitIdRef(commit1));
			final FileSource side2 = FileSource.of(new CommitIdRef(commit2));

			final TreeWalker2 walker = new TreeWalker2(rawRepo, true, false, false);
			walker.walkChanges(List.of(commit1), commit2, new HunkVisitor(repo, side1, side2, result));

			return result;
		} catch (RepositoryException e) {
			throw new IOException(e);
		}
	}

	private static boolean isHunkIncluded(HunkEntry hunk, @Nullable LineSide side) {
		if (hunk.getKind() == HunkKind.NONE) {
			return false;
		}
		return HunkEntry.matches(side, hunk.getIndexSide()) || side == LineSide.both;
	}
}
