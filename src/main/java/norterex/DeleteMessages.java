/*
 * Builds the texts of the session-deletion prompts, using singular wording only when count is
 * exactly 1, so zero or negative counts get the plural. describeDeletion puts the Git Notes first
 * in its item list. describeDeletionDetailed leaves them out of the list and adds a separate
 * conditional clause. Both join their items with joinNames.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

final class DeleteMessages {

    public static @NotNull String deleteQuestion(int count) {
        return count == 1
            ? "Do you want to delete the selected Agent session?"
            : "Do you want to delete the selected Agent sessions?";
    }

    /** Describes what deleting the sessions removes, including the Git Notes if requested. */
    public static @NotNull String describeDeletion(int count, boolean hasNotes, boolean hasWorktrees) {
        // Example: count 2 with notes and no worktrees gives "...for these sessions, including the
        // Git Notes, settings area, and session information. This operation can't be undone."
        List<String> actions = new ArrayList<>();
        if (hasNotes) {
            actions.add(count == 1 ? "the Git Note" : "the Git Notes");
        }
        actions.add("settings area");
        actions.add("session information");
        if (hasWorktrees) {
            actions.add("the worktree");
        }

        return "This will delete the stored Agent session data for " +
            (count == 1 ? "this session" : "these sessions") +
            ", including " + joinNames(actions) + ". This operation can't be undone.";
    }

    public static @NotNull String describeDeletionDetailed(int count, boolean hasNotes, boolean hasWorktrees) {
        List<String> actions = new ArrayList<>();
        actions.add("settings area");
        actions.add("session information");
        if (hasWorktrees) {
            actions.add("the worktree");
        }
        StringBuilder text = new StringBuilder();
        text.append("This will delete the stored Agent session data for ");
        text.append(count == 1 ? "this session" : "these sessions");
        text.append(", including ");
        text.append(joinNames(actions));
        // Example: count 1 with notes and worktrees ends "...including settings area, session
        // information, and the worktree. If selected below, the Git Note will also be deleted.
        // This operation can't be undone."
        if (hasNotes) {
            text.append(". If selected below, ");
            text.append(count == 1 ? "the Git Note" : "the Git Notes");
            text.append(" will also be deleted");
        }
        text.append(". This operation can't be undone.");
        return text.toString();
    }

    public static @NotNull String deleteNoteTitle(int count) {
        return count == 1 ? "Delete Git Note" : "Delete Git Notes";
    }

    public static @NotNull String deleteBlockedMessage() {
        return "Deleting the selected Agent session is not possible while the Agent is running.";
    }

    public static @NotNull String stopAgentHint() {
        return "Stop the Agent first, then try deleting the session again.";
    }

    /**
     * Callers here always pass two to four names. Three or more are joined with commas and a final
     * ", and", for example "a, b, and c".
     */
    private static @NotNull String joinNames(@NotNull List<String> names) {
        if (names.size() == 1) {
            return names.getFirst();
        }
        if (names.size() == 2) {
            return names.getFirst() + " and " + names.get(1);
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) {
                builder.append(i == names.size() - 1 ? ", and " : ", ");
            }
            builder.append(names.get(i));
        }
        return builder.toString();
    }
}
