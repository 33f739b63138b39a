package norterex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TreeWalker
{
	private static final Logger log = LoggerFactory.getLogger("norterex.log.treewalker");

	private final Repository4 repository;
	private final boolean detectRenames;
	private final boolean reportUnchangedFiles;
	private final RenameDetector renameDetector;

	/**
	 * @param detectRenames         Whether to run rename detection on the changes.
	 * @param reportUnchangedFiles  Whether to report also unchanged files in the resulting change list.
	 *
	 * @throws RepositoryException on underlying repository errors
	 */
	public TreeWalker(Repository4 repository, boolean detectRenames, boolean reportUnchangedFiles) throws RepositoryException
	{
		this.repository = repository;
		this.detectRenames = detectRenames;
		this.reportUnchangedFiles = reportUnchangedFiles;

		renameDetector = RenameDetector.forRepository(repository.getSession());
	}

	/**
	 * Walks the given parent trees against the new tree and passes each change to the consumer.
	 * Without parents, every entry is reported as added.
	 *
	 * @param parents    parent commits (or an empty list to report added files only).
	 * @param newTree    new commit that the parents are diffed against
	 * @param consumer   the consumer that accepts new changes
	 *
	 * @return false if an invalid tree was encountered, true otherwise
	 * @throws RepositoryException when repository access errors occur
	 */
	public boolean walk(@NotNull List parents, @NotNull CommitId newTree, @NotNull ChangeConsumer consumer) throws RepositoryException
	{
		log.debug("Walking " + parents + " to " + newTree + " (reportUnchangedFiles=" + reportUnchangedFiles + ")");

		// Validate input
		for (Iterator p = parents.iterator(); p.hasNext();) {
			CommitId parent = (CommitId)p.next();

			if (!validateTree(parent, repository)) {
				log.warn("Invalid tree '" + parent + "' encountered.");
				return false;
			}
		}
		if (!validateTree(newTree, repository)) {
			log.warn("Invalid tree '" + newTree + "' encountered.");
			return false;
		}

		PathCache pathCache = new PathCache();

		List treeHashes = new ArrayList();

		for (Iterator p = parents.iterator(); p.hasNext();) {
			CommitId parent = (CommitId)p.next();

			treeHashes.add(resolveTree(parent, repository));
		}
		treeHashes.add(resolveTree(newTree, repository));

		EntryWalker walker = repository.getSession().newRevisionWalker(!reportUnchangedFiles,
																					  (CommitId[])treeHashes.toArray(size -> new CommitId[size]));
		int thisCounter = walker.getTreeCount() - 1;
		CommitId[] parentIds = (CommitId[])parents.toArray(size -> new CommitId[size]);

		if (parentIds.length == 0) {  // add all
			while (walker.advance()) {

				consumer.checkCancelled();
				RelativePath attributes = walker.getAttributes(pathCache);

				FileModeValue fileMode = FileModeValue.of(walker.getTypeAt(0));
				CommitId id = walker.getObjectId(0);

				consumer.accept(new TreeChange(null, null, newTree, id,
														 attributes, walker.getContent(), fileMode,
														 StatusType.ADDED, null));
			}
		}
		else {
			final ArrayList[] changes = new ArrayList[parentIds.length];

			for (int c = 0; c < parentIds.length; c++) {
				changes[c] = new ArrayList();
			}

			while (walker.advance()) {
				consumer.checkCancelled();

				for (int c = 0; c < parentIds.length; c++) {
					collectEntry(walker, c, thisCounter, reportUnchangedFiles, changes[c]);
				}
			}

			List renames;  // RenameResult instances
			if (detectRenames) {
				renames = new ArrayList(parentIds.length);

				for (int i = 0; i < parentIds.length; i++) {
					renames.add(renameDetector.detect(filterChanges(changes[i]), consumer));
				}
			}
			else {
				renames = null;
			}

			for (int i = 0; i < parentIds.length; i++) {
				for (Iterator c = changes[i].iterator(); c.hasNext();) {
					TreeEntryChange t = (TreeEntryChange)c.next();
					RenameResult renameResult = renames != null ? (RenameResult)renames.get(i) : null;

					emitChange(t, consumer, parentIds[i], t.secondParentTree, newTree, t.ancestorTree, renameResult, reportUnchangedFiles, pathCache);
				}
			}
		}
		return true;
	}

	/** Keeps only the changes whose both modes are files or missing. */
	private static List filterChanges(List changes)
	{
		List filtered = new ArrayList();

		for (Iterator i = changes.iterator(); i.hasNext();) {
			TreeEntryChange t = (TreeEntryChange)i.next();

			if (!isFileOrMissing(t.rawMode) || !isFileOrMissing(t.parentRawMode)) continue;
			filtered.add(t);
		}
		return filtered;
	}

	/** Whether the given raw mode corresponds to a regular or executable file or is missing. */
	private static boolean isFileOrMissing(@NotNull FileModeType rawMode)
	{
		return (rawMode == FileModeType.REGULAR_FILE || rawMode == FileModeType.EXECUTABLE_FILE || rawMode == FileModeType.MISSING);
	}

	/**
	 * Resolves the tree of the given commit to check it.
	 *
	 * @param tree       the commit
	 * @param repository the repository
	 *
	 * @return always true; resolution problems are thrown
	 * @throws RepositoryException in case of unrecoverable repository access problems
	 */
	private static boolean validateTree(@NotNull CommitId tree, @NotNull Repository4 repository) throws RepositoryException
	{
		boolean valid = true;

		resolveTree(tree, repository);
		return valid;
	}

	/** Returns the tree of the given commit. */
	private @NotNull static CommitId resolveTree(CommitId treeName, Repository4 repository) throws RepositoryException
	{
		return repository.getSession().readCommit(treeName).getTreeId();
	}

	/** Adds a tree change to the changes list if appropriate (unchanged files are ignored unless <code>reportUnchangedFiles</code> is set). */
	private static void collectEntry(EntryWalker walker, int parentCounter, int thisCounter, boolean reportUnchangedFiles, List changes)
	{
		FileModeType parentRawMode = walker.getTypeAt(parentCounter);
		FileModeType rawMode = walker.getTypeAt(thisCounter);
		CommitId parentId = walker.getObjectId(parentCounter);
		CommitId thisId = walker.getObjectId(thisCounter);
		StatusType statusType = StatusType.UNMODIFIED;
		ChangeType changeKind = null;
		CommitId changedTree = null;

		if (parentRawMode == FileModeType.MISSING && rawMode != FileModeType.MISSING) {
			statusType = StatusType.ADDED;
			changeKind = ChangeType.ADD;
			changedTree = walker.getObjectId(thisCounter);
		}
		else if (parentRawMode != FileModeType.MISSING && rawMode == FileModeType.MISSING) {
			statusType = StatusType.DELETED;
			changeKind = ChangeType.DELETE;
			changedTree = walker.getObjectId(parentCounter);
		}
		else if (!walker.isSameAt(parentCounter, thisCounter)) {
			statusType = StatusType.MODIFIED;
		}
		else if (parentRawMode != rawMode) {
			statusType = StatusType.TYPE_CHANGED;
		}

		// Skip unchanged files unless configured
		if (statusType == StatusType.UNMODIFIED && !reportUnchangedFiles) {
			return;
		}

		FileModeType fileModeType = walker.getTypeAt(thisCounter);

		if (fileModeType == FileModeType.MISSING) {
			fileModeType = walker.getTypeAt(parentCounter);
		}
		changes.add(new TreeEntryChange(walker.getName(), changedTree, changeKind, walker.getContent(), statusType,
												  parentRawMode, parentId, rawMode, thisId, fileModeType));
	}

	/** Passes the given change to the consumer, applying rename information if present. */
	private static void emitChange(TreeEntryChange t, ChangeConsumer consumer, @Nullable CommitId parentTree, @Nullable CommitId secondParent,
										  @NotNull CommitId newTree, @Nullable CommitId ancestorHash, @Nullable RenameResult renameInfo,
										  boolean reportUnchangedFiles, PathCache pathFactory) throws RepositoryException
	{
		FileModeType parentRawMode = t.parentRawMode;
		FileModeType thisRawMode = t.rawMode;
		StatusType statusType = t.statusType;

		RelativePath path = pathFactory.create(t.path, t.path.length);

		RenameInfo realRenameInfo;

		if (statusType != StatusType.UNMODIFIED) {
			if (log.isDebugEnabled()) {
				log.debug("  Path " + path + ": " + statusType);
			}

			RenameInfo renameByOldPath = (renameInfo != null ? renameInfo.byOldPath(path) : null);

			realRenameInfo = (renameInfo != null ? renameInfo.byNewPath(path) : null);

			if (renameByOldPath != null) {
				log.debug("   rename by old path: " + renameByOldPath);

				if (!renameByOldPath.isExact()) {
					if (statusType == StatusType.DELETED) {
						return;
					}

					// If the mode changed, report the file as added:

					if (parentRawMode != thisRawMode) {
						statusType = StatusType.ADDED;
						parentTree = null;
					}
					else {
						log.warn("Strange renamed detected (path=" + path + ";statusType=" + statusType
								+ ";parentRawMode=" + parentRawMode + ";thisRawMode=" + thisRawMode
								+ ";renameByOldPath=" + renameByOldPath
								+ ";renameInformation=" + realRenameInfo + ")");
					}
				}
			}
			if (realRenameInfo != null) {
				log.debug("   rename by new path: " + realRenameInfo);

				if (realRenameInfo.isExact()) {
					statusType = StatusType.RENAMED;
				}
				else {
					statusType = ((realRenameInfo.getSimilarity() == 100) ? StatusType.COPIED : StatusType.RENAMED_MODIFIED);
				}
				secondParent = realRenameInfo.getNewId();
			}
		}
		else {
			if (!reportUnchangedFiles) {
				return;
			}
			realRenameInfo = null;
		}

		FileModeValue fileModeValue = FileModeValue.of(t.mode);
		TreeChange change = new TreeChange(parentTree, secondParent, newTree, ancestorHash, path, t.path,
													  fileModeValue, statusType, realRenameInfo);

		consumer.accept(change);
	}
}
