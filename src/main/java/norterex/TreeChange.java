package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A single change of a path between trees, with its status and optional rename information.
 */
public final class TreeChange
{
	/** Previous tree to compare with. */
	@Nullable
	private final CommitId parentTree;

	/** Second previous tree. */
	@Nullable
	private final CommitId secondParentTree;

	/** New tree to compare with. */
	@NotNull
	private final CommitId newTree;

	/** Ancestor tree, if any. */
	@Nullable
	private final CommitId ancestorTree;

	/** Path of the changed file. */
	@NotNull
	private final RelativePath path;

	/** Raw bytes of the path. */
	private final byte[] rawData;

	/** File mode of the entry. */
	private final FileModeType fileMode;

	/** Way how file was modified. */
	@NotNull
	private final FileStatus statusType;

	/** Rename information, or <code>null</code>. */
	@Nullable
	private final RenameEntry renameInfo;

	/**
	 * Creates a change object for a tree entry.
	 *
	 * @param parentTree    First previous tree to compare with.
	 * @param secondParentTree Second previous tree.
	 * @param newTree      Commit-ish to compare with.
	 * @param ancestorTree Ancestor tree, if any.
	 * @param path         Path of the changed file.
	 * @param rawData      Raw bytes of the path.
	 * @param fileMode     File mode of the entry.
	 * @param statusType   Type of change (added, modified, deleted, renamed).
	 * @param renameInfo   Rename information.
	 */
	/** A change as TreeWalker reports it: its mode, status and rename in TreeWalker's types. */
	TreeChange(@Nullable CommitId parentTree, @Nullable CommitId secondParentTree,
			   @NotNull CommitId newTree, @Nullable CommitId ancestorTree,
			   @NotNull RelativePath path, @NotNull byte[] rawData, @NotNull FileModeValue fileMode,
			   @NotNull StatusType statusType, @Nullable RenameInfo renameInfo)
	{
		this(parentTree, secondParentTree, newTree, ancestorTree, path, rawData, fileMode.getType(), statusType.toFileStatus(),
			 renameInfo != null ? renameInfo.getEntry() : null);
	}

	public TreeChange(@Nullable CommitId parentTree, @Nullable CommitId secondParentTree,
					   @NotNull CommitId newTree, @Nullable CommitId ancestorTree,
					   @NotNull RelativePath path, @NotNull byte[] rawData, FileModeType fileMode,
					   @NotNull FileStatus statusType, @Nullable RenameEntry renameInfo)
	{
		this.parentTree = parentTree;
		this.secondParentTree = secondParentTree;
		this.newTree = newTree;
		this.ancestorTree = ancestorTree;
		this.path = path;
		this.rawData = rawData;
		this.fileMode = fileMode;
		this.statusType = statusType;
		this.renameInfo = renameInfo;
	}

	@Override
	public String toString()
	{
		StringBuilder buffer = new StringBuilder();
		buffer.append(path).append(" '").append(statusType).append(" '").append(parentTree).append(" '").append(newTree);
		return buffer.toString();
	}

	/** Type of status the file was changed. */
	public @NotNull FileStatus getStatusType()
	{
		return statusType;
	}

	/** @return the relative path of the changed file. */
	public @NotNull RelativePath getPath()
	{
		return path;
	}

	public @Nullable CommitId getParentTree()
	{
		return parentTree;
	}

	/** Returns the second previous tree. */
	public @Nullable CommitId getSecondParentTree()
	{
		return secondParentTree;
	}

	/**
	 * Returns the <i>newTree</i> object that this change refers to.
	 */
	public @NotNull CommitId getNewTree()
	{
		return newTree;
	}

	/** Returns the ancestor tree, if any. */
	public @Nullable CommitId getAncestorTree()
	{
		return ancestorTree;
	}

	/**
	 * @return the detailed rename information, or <code>null</code> if no rename occurred.
	 */
	public @Nullable RenameEntry getRenameInfo()
	{
		return renameInfo;
	}
}
