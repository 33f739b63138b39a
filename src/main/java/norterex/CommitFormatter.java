/*
 * Builds the raw bytes of a commit object: header lines for tree, parents, author and committer,
 * then a blank line, then the message, all encoded as UTF-8.
 */
package norterex;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Writes the content of a commit object.
 */
final class CommitFormatter {
    byte @NotNull [] format(@NotNull CommitId treeId, @NotNull List<CommitId> parents, @NotNull CommandArgs author,
                            @NotNull CommandArgs committer, @NotNull String message) throws RepositoryException {
        StringBuilder text = new StringBuilder();
        text.append("tree ").append(treeId.toHexString()).append('\n');
        // One line per parent in list order; an empty list writes none, as for a root commit.
        for (CommitId parent : parents) {
            text.append("parent ").append(parent.toHexString()).append('\n');
        }
        text.append("author ").append(author.getName()).append(" <").append(author.getEmail()).append("> ")
            .append(Repository6.formatAuthorship(author)).append('\n');
        text.append("committer ").append(committer.getName()).append(" <").append(committer.getEmail()).append("> ")
            .append(Repository6.formatAuthorship(committer)).append('\n');
        // The message is appended unchanged, with no newline added at its end.
        text.append('\n').append(message);
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }
}
