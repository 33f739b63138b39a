/*
 * Finds which local repositories a SmartLink belongs to, then checks whether its commit can be
 * reached in a chosen one. findRepositories walks the supplied candidates in ORDER, opens each
 * repository's config and keeps those whose remote hashes include the link's remote hash. It stops
 * once matches exist and the open mode changes. resolveAvailability asks the
 * RepositoryAvailabilityCheck directly, then after a fetch, and maps the outcome to a
 * RepositoryAvailability.
 */
package norterex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

final class SmartLinkResolver {

	private static final Logger repositoryResolverOption = LoggerFactory.getLogger("norterex.smartLink.repositoryResolver");

	/**
	 * Sorts by open mode in enum order, then by name through RepositoryNames.compare, then by path
	 * text as the tie breaker, and SelectRepositoryDialog orders its list the same way.
	 */
	static final Comparator<RepositoryCandidate> ORDER = Comparator
			.comparing(RepositoryCandidate::getOpenMode, Comparator.naturalOrder())
			.thenComparing(candidate -> candidate.repository.getName(), RepositoryNames::compare)
			.thenComparing(candidate -> candidate.repository.getPath().toString());

	private final Supplier<List<RepositoryCandidate>> candidates;
	private final RepositoryAvailabilityCheck availabilityChecker;

	SmartLinkResolver(
			@NotNull Supplier<List<RepositoryCandidate>> pCandidates,
			@NotNull RepositoryAvailabilityCheck pAvailabilityChecker)
	{
		candidates = pCandidates;
		availabilityChecker = pAvailabilityChecker;
	}

	@NotNull
	List<RepositoryCandidate> findRepositories(@NotNull SmartLink pSmartLink)
	{
		// Without a remote hash there is nothing to match against, so no candidate is opened.
		if (pSmartLink.getRemoteHash() == null) {
			return List.of();
		}

		final List<RepositoryCandidate> result = new ArrayList<>();
		final FileSystemAccess context = FileSystemAccess.create(null, null);

		// Starts at the first open mode, and the value only matters once result has an entry.
		OpenMode lastOpeMode = OpenMode.OPEN_ONCE;

		// Copied into a new list before sorting, so the supplier's list keeps its order.
		final List<RepositoryCandidate> candidatesSorted = new ArrayList<RepositoryCandidate>(candidates.get());
		candidatesSorted.sort(ORDER);
		for (final RepositoryCandidate repository : candidatesSorted) {
			// Stops at the first mode change after a match, so only the best-ranked mode with
			// matches is returned; for example, a match among OPEN_ONCE candidates means no OPEN
			// candidate is checked, but OPEN_ONCE with no match lets OPEN candidates be tried.
			if (result.size() > 0 && lastOpeMode != repository.openMode) {
				break;
			}
			lastOpeMode = repository.openMode;
			// Any exception while opening or reading a candidate is caught and ignored, so that
			// candidate is simply not added.
			try {
				// try-with-resources closes each opened repository even when reading its remotes
				// fails.
				try (Repository6 repositoryAccess = Repository6.openDetached(
						repository.repository.getPath(),
						context
				)) {
					final Remotes resolvedRemotes = Remotes.resolve(
							repositoryAccess.getConfig(),
							new NullLookupHandler(this)
					);
					if (SmartLink.remoteHashes(resolvedRemotes).contains(pSmartLink.getRemoteHash())) {
						result.add(repository);
					}
				}
			}
			catch (Exception ignore) {
			}
		}

		return result;
	}

	@NotNull
	RepositoryAvailability resolveAvailability(
			@NotNull Repository5 openByRepository,
			@NotNull SmartLink pSmartLink,
			@NotNull Action3 pSessionLog)
			throws RepositoryException
	{
		// Checked first, so a fetch is attempted only when the commit is missing.
		if (availabilityChecker.isAvailable(openByRepository, pSmartLink.getCommit())) {
			return RepositoryAvailability.AVAILABLE;
		}

		final String remoteHash = pSmartLink.getRemoteHash();
		// A null remote hash skips the fetch step and ends in REMOTE_UNAVAILABLE.
		if (remoteHash != null &&
				availabilityChecker.isAvailableAfterFetch(
						openByRepository,
						remoteHash,
						pSessionLog
				)) {
			// The commit is checked again because a true result after the fetch does not by itself
			// mean the commit arrived.
			return availabilityChecker.isAvailable(openByRepository, pSmartLink.getCommit()) ?
					RepositoryAvailability.FETCHED :
					RepositoryAvailability.MISSING_AFTER_FETCH;
		}

		return RepositoryAvailability.REMOTE_UNAVAILABLE;
	}
}
