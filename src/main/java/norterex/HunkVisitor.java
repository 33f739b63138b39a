/*
 * Builds one StageHunk for each changed path that a tree walk reports. The left blob is read from
 * one FileSource and the right blob from the other. Each visit skips unmerged entries that carry
 * extra data. For a rename or copy, it pairs the source path with the new path. It drops an entry
 * when either side is neither a regular file nor absent. Hunks are appended to the list the caller
 * passes in, which the caller owns.
 */
package norterex;

import java.util.List;

class HunkVisitor implements ChangeVisitor {
	final CatFilterAccess repo;
	final FileSource leftSide;
	final FileSource rightSide;

	final List<StageHunk> hunks;

	HunkVisitor(CatFilterAccess repo, FileSource leftSide, FileSource rightSide, List<StageHunk> hunks) {
		this.repo = repo;
		this.leftSide = leftSide;
		this.rightSide = rightSide;
		this.hunks = hunks;
	}

	@Override
	public void checkCancelled() {
	}

	@Override
	public void visit(RefUpdate update) throws RepositoryException {
		// An unmerged entry without extra data is not skipped here and goes on to the checks
		// below.
		if (update.getTarget() == FileStatus.UNMERGED && update.getExtra() != null) {
			return;
		}

		final RelativePath targetPath = update.getRepo();
		final RelativePath leftSidePath;
		final RelativePath rightSidePath;

		if (update.getTarget() == FileStatus.COPIED || update.getTarget() == FileStatus.RENAMED) {
			final RenameEntry renameInfo = Check.notNull(update.getExtra());

			leftSidePath = renameInfo.getSourcePath();
			rightSidePath = targetPath;

			// For a rename or copy, both the new mode and the mode of the source path in the left
			// source must be regular files.
			if (!FileModeType.isFileType(update.getNewRange()) || !FileModeType.isFileType(repo.getFileMode(leftSidePath, leftSide))) {
				return;
			}
		} else {
			final FileModeType fileModeBefore = update.getOldRange();
			final FileModeType fileModeAfter = update.getNewRange();

			if (
					!(fileModeBefore == FileModeType.MISSING || FileModeType.isFileType(fileModeBefore)) ||
					!(fileModeAfter == FileModeType.MISSING || FileModeType.isFileType(fileModeAfter))
			) {
				return;
			}

			// A MISSING side becomes a null path. For example, an added file has only a right
			// path. If both paths are null, there is nothing to compare.
			leftSidePath = FileModeType.isFileType(fileModeBefore) ? targetPath : null;
			rightSidePath = FileModeType.isFileType(fileModeAfter) ? targetPath : null;

			if (leftSidePath == null && rightSidePath == null) {
				return;
			}
		}

		final LfsBlob leftBlob = leftSidePath != null ? ConflictFileLoader.openBlob(repo, leftSidePath, leftSide, HunkCollector.UNSUPPORTED) : null;
		final LfsBlob rightBlob = rightSidePath != null ? ConflictFileLoader.openBlob(repo, rightSidePath, rightSide, HunkCollector.UNSUPPORTED) : null;

		final StageHunk hunk = new StageHunk(leftBlob, rightBlob,
				false,
				false,
				false,
				false,
				repo,
				leftSidePath != null ? leftSidePath : targetPath, rightSidePath != null ? rightSidePath : targetPath
		);

		hunks.add(hunk);
	}
}
