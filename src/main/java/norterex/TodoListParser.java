package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads an interactive rebase's todo list ("git-rebase-todo" or "done") into items.
 */
final class TodoListParser {
    @NotNull private final String commentChar;
    @NotNull private final CommitLabels labels;
    @NotNull private final RebaseContext context;
    @NotNull private final List<TodoItem> result;

    TodoListParser(@NotNull String commentChar, @NotNull CommitLabels labels, @NotNull RebaseContext context, @NotNull List<TodoItem> result) {
        this.commentChar = commentChar;
        this.labels = labels;
        this.context = context;
        this.result = result;
    }

    /** Adds the items of the file to the result; returns why a line could not be read, or null. */
    @Nullable
    String parse(@NotNull Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith(commentChar)) {
                continue;
            }
            String[] words = trimmed.split("\\s+", 3);
            if (words[0].equals("noop") || words[0].equals("break") || words[0].equals("b")
                || words[0].equals("exec") || words[0].equals("x")) {
                continue;
            }
            TodoAction action = TodoAction.parse(words[0]);
            if (action == null) {
                return "Unsupported command '" + words[0] + "'";
            }
            // "fixup -C <commit>" and "fixup -c <commit>" carry an option before the commit
            int idIndex = action == TodoAction.fixup && words.length > 2 && words[1].startsWith("-") ? 2 : 1;
            String id = idIndex == 1 ? (words.length > 1 ? words[1] : null) : words[2].split("\\s+", 2)[0];
            if (id == null) {
                return "Missing commit in line '" + line + "'";
            }
            try {
                result.add(new TodoItem(action, context.parseCommitId(id)));
            } catch (RepositoryException e) {
                return e.getMessage();
            }
        }
        return null;
    }
}
