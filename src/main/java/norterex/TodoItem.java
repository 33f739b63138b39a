package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A line of an interactive rebase's todo list: the action and its commit.
 */
final class TodoItem {
    @NotNull final TodoAction action;
    @NotNull final CommitId commit;

    TodoItem(@NotNull TodoAction action, @NotNull CommitId commit) {
        this.action = action;
        this.commit = commit;
    }
}
