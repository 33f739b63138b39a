/*
 * Provides the two checks SmartLinkResolver uses: whether a commit is present in a repository, and
 * whether a repository is available for a remote hash after a fetch step, which may throw
 * RepositoryException.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

interface RepositoryAvailabilityCheck
{
	boolean isAvailable(@NotNull Repository5 repository, @NotNull CommitId pCommitId);

	boolean isAvailableAfterFetch(
			@NotNull Repository5 pRepository,
			@NotNull String pRemoteHash,
			@NotNull Action3 pSessionLog)
			throws RepositoryException;
}
