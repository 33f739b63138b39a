package norterex;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A commit's tags of the same state: the tags whose commit has the same tree as the commit (the details pane's
 * "same state tags", RefDetailsView).
 */
public final class TagState {
    @NotNull
    private final Set<BranchRef2> sameStateTags;

    private TagState(@NotNull Set<BranchRef2> sameStateTags) {
        this.sameStateTags = Collections.unmodifiableSet(sameStateTags);
    }

    @NotNull
    public static Set<BranchRef2> getSameStateTags(@NotNull TagState state) {
        return state.sameStateTags;
    }

    /** Reads the trees of the commit and of the tags' commits; null when the commit can't be read. */
    @Nullable
    public static TagState load(@NotNull CommitId commitId, @NotNull GraphData refs, @NotNull Repository6 repository) {
        final CommitInfo commit = repository.readCommitOrNull(commitId);
        if (commit == null) {
            return null;
        }
        final Set<BranchRef2> tags = new HashSet<>();
        final Map<BranchRef2, CommitId> map = refs.getMap();
        for (BranchRef2 tag : refs.getTags()) {
            final CommitId tagCommitId = Repository6.peelToCommitOrNull(map.get(tag), repository);
            final CommitInfo tagCommit = tagCommitId != null ? repository.readCommitOrNull(tagCommitId) : null;
            if (tagCommit != null && commit.getTreeId().equals(tagCommit.getTreeId())) {
                tags.add(tag);
            }
        }
        return new TagState(tags);
    }
}
