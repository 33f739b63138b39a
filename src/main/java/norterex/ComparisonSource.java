/*
 * Enumerates comparison sources: commits, index, working tree, or none.
 */
package norterex;

public enum ComparisonSource
{
	COMMITS,
	INDEX,
	WORKING_TREE,
	NONE
}
