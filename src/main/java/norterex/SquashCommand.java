package norterex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Squashes a run of commits of the current branch into one: the newest one's tree with the given message and author, on the
 * oldest one's parent; the commits above are written again onto it.
 */
final class SquashCommand extends EditActionBase {
    @NotNull
    private final CommitId from;
    @NotNull
    private final CommitId to;
    @NotNull
    private final String message;
    @Nullable
    private final CommandArgs author;
    private final Set<Object> folded = new HashSet<>();

    /**
     * @param from   the newest commit of the run
     * @param to     the oldest commit of the run
     * @param author the squashed commit's author, null for the newest commit's
     */
    SquashCommand(@NotNull ConversationRef repository, @NotNull CommitId from, @NotNull CommitId to, @NotNull String message,
                  @Nullable CommandArgs author, @NotNull WorkflowStore store, @NotNull ErrorReporter dialogs) {
        super("Squash Commits", repository, store, null, dialogs);
        this.from = from;
        this.to = to;
        this.message = message;
        this.author = author;
    }

    @NotNull
    @Override
    protected ChangeBatch selectCommit(@NotNull Config2 config) {
        return new ChangeBatch(Set.of(from, to), null);
    }

    @NotNull
    @Override
    protected ChangeBatch buildItems(@NotNull List listModel, @Nullable Object progress) {
        final List<CommitItem> items = new ArrayList<>();
        for (Object id : listModel) {
            items.add(CommitItem.of((CommitId) id, id.equals(from) ? List.of(new MessageLine(MessageText.of(message))) : List.of()));
        }
        folded.addAll(listModel.subList(0, listModel.indexOf(from)));
        return new ChangeBatch(items, listModel.indexOf(from));
    }

    // the commits of the run below the newest one become part of it
    @Override
    protected boolean isFoldedIntoNext(@NotNull CommitId commit) {
        return folded.contains(commit);
    }

    // "Name <email> seconds +hhmm" of the chosen author
    @NotNull
    @Override
    protected String rewriteAuthor(@NotNull CommitId commit, @NotNull String line) {
        if (!commit.equals(from) || author == null) {
            return line;
        }
        final int offset = Math.abs(author.getTimeZoneOffset());
        return author.getName() + " <" + author.getEmail() + "> " + author.getDate().getTime() / 1000
               + (author.getTimeZoneOffset() < 0 ? " -" : " +") + String.format("%02d%02d", offset / 60, offset % 60);
    }
}
