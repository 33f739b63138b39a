/*
 * Reads the branch subsections of the repository config and builds a BranchTrackingMap that pairs
 * each local branch having a merge entry with its upstream ref. The map is created with the
 * current head ref, or BranchRef2.NONE when there is no head branch.
 */
package norterex;

import java.util.Set;

public class BranchTrackingLoader {

	public static BranchTrackingMap readBranchTracking(Repository6 repository) throws RepositoryException, AiConfigException {

		Repository config = repository.getConfig();

		Set<String> branchNames = config.getSubsections("branch");

		BranchRef2 headRef = (BranchRef2) repository.getHeadRef(false).first;

		// A missing or non-branch head falls back to NONE, so the map is never constructed with
		// null.
		if (headRef == null || !headRef.isBranch()) {
			headRef = BranchRef2.NONE;
		}

		BranchTrackingMap branchTracking = new BranchTrackingMap(headRef);

		for (String branchName : branchNames) {

			BranchRef2 localBranch = BranchRef2.forLocalBranch(branchName);

			String remoteName = config.getString("branch", branchName, "remote");

			// A branch with no remote entry is treated as tracking origin.
			if (remoteName == null) {
				remoteName = "origin";
			}

			String upstreamBranchNameStr = config.getString("branch", branchName, "merge");

			// A branch without a merge entry has no upstream and is left out of the map.
			if (upstreamBranchNameStr == null) {
				continue;
			}

			BranchRef2 upstreamBranch = BranchRef2.of(upstreamBranchNameStr);

			BranchRef2 upstreamBranchRef;

			// Remote "." means the upstream is local, so the merge ref is used as is. Otherwise a
			// remote ref is built from the remote name and the merge ref's short name.
			if (remoteName.equals(".")) {
				upstreamBranchRef = upstreamBranch;
			} else {
				upstreamBranchRef = BranchRef2.createRemote(remoteName, upstreamBranch.getShortName());
			}

			branchTracking.put(localBranch, upstreamBranchRef);
		}

		return branchTracking;
	}
}
