/*
 * Result of SmartLinkResolver.resolveAvailability, where only AVAILABLE and FETCHED count as
 * usable.
 */
package norterex;

enum RepositoryAvailability
{
	AVAILABLE,
	FETCHED,
	REMOTE_UNAVAILABLE,
	MISSING_AFTER_FETCH;

	boolean isUsable()
	{
		return this == AVAILABLE || this == FETCHED;
	}
}
