package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The branches, local and remote, that point at a commit: what a check-out of the commit may put HEAD on. */
final class CommitTargets {
    private CommitTargets() {
    }

    @NotNull
    static List<BranchInfo> collect(@NotNull CommitId commitId, @NotNull ConversationRef conversation) {
        final List<BranchInfo> branches = new ArrayList<>();
        try (Repository6 repository = Repository6.openWithPolicy(conversation.getPath(), null, conversation.getContext(), OpenMode2.DEFAULT)) {
            for (String prefix : List.of("refs/heads/", "refs/remotes/")) {
                repository.forEachRef(prefix, (ref, id) -> {
                    if (commitId.equals(id) && !((BranchRef2) ref).getName().endsWith("/HEAD")) {
                        branches.add(new BranchInfo((BranchRef2) ref));
                    }
                }, (ref, target) -> {
                });
            }
        } catch (StorageException e) {
            // without the refs, the commit is offered detached only
        }
        return branches;
    }
}
