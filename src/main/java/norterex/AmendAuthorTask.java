/*
 * Replaces the author name and address of one commit and leaves the author text of every other
 * commit unchanged. The constructor strips the new name and address. selectCommit has the
 * AuthorPolicy check them and then selects only that commit. buildItems makes an item with no
 * entries from each id and records where the commit sits. rewriteAuthor swaps in the new identity
 * for that commit alone.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Gives a commit of the current branch another author (its author date kept); the commits above it are written again onto it. */
final class AmendAuthorTask extends EditActionBase {
    @NotNull
    private final CommitId commit;
    @NotNull
    private final String name;
    @NotNull
    private final String email;
    @NotNull
    private final AuthorPolicy policy;

    AmendAuthorTask(@NotNull ConversationRef repository, @NotNull CommitInfo commit, @NotNull String name, @NotNull String email,
                    @NotNull WorkflowStore store, @NotNull AuthorPolicy policy, @NotNull ErrorReporter dialogHost) {
        super("Edit Author", repository, store, null, dialogHost);
        this.commit = commit.getId();
        this.name = name.strip();
        this.email = email.strip();
        this.policy = policy;
    }

    @NotNull
    @Override
    protected ChangeBatch selectCommit(@NotNull Config2 config) throws RepositoryException {
        // If the check throws, the edit stops before any commit is selected.
        policy.check(name, email);
        return new ChangeBatch(Collections.singleton(commit), null);
    }

    @NotNull
    @Override
    protected ChangeBatch buildItems(@NotNull List listModel, @Nullable Object progress) {
        final List<CommitItem> items = new ArrayList<>();
        for (Object id : listModel) {
            items.add(CommitItem.of((CommitId) id, List.of()));
        }
        // indexOf gives -1 when the edited commit is not among the listed ids.
        return new ChangeBatch(items, listModel.indexOf(commit));
    }

    // "Name <email> time zone": the new name and address, the commit's author date
    @NotNull
    @Override
    protected String rewriteAuthor(@NotNull CommitId id, @NotNull String author) {
        if (!id.equals(commit)) {
            return author;
        }
        // Keeps everything after the last '>', so "A <a@x> 100 +0000" with name B and address b@y
        // becomes "B <b@y> 100 +0000".
        return name + " <" + email + ">" + author.substring(author.lastIndexOf('>') + 1);
    }
}
