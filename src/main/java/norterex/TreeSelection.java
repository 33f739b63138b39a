package norterex;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>
 * Selection of entries with an optional superset list and a depth value.
 * </p>
 */
public class TreeSelection
{
	/** Selected entries (unmodifiable). */
	private final List entries;
	/** List that contains all entries, or <code>null</code>. */
	private final List parents;

	/** Depth value given on creation. */
	private final int depth;

	/**
	 * Creates a selection.
	 *
	 * @param entries the selected entries
	 * @param parents a list containing all entries, or null
	 * @param depth   the depth value
	 */
	public TreeSelection(@NotNull List entries, @Nullable List parents, int depth)
	{
		Check.check(parents == null || parents.containsAll(entries));

		this.entries = Collections.unmodifiableList(entries);
		this.parents = parents;
		this.depth = depth;
	}

	/**
	 * @return the selected entries (unmodifiable).
	 */
	public @NotNull List getEntries()
	{
		return entries;
	}

	/**
	 * @return the list that contains all entries, or null.
	 */
	public @Nullable List getParents()
	{
		return parents;
	}

	/**
	 * @return the depth value.
	 */
	public int getDepth()
	{
		return depth;
	}
}
