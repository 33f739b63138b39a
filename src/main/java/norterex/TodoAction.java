package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * A command of an interactive rebase's todo list that names a commit.
 */
public enum TodoAction {
    pick("p"),
    reword("r"),
    edit("e"),
    squash("s"),
    fixup("f"),
    drop("d");

    private final String abbreviation;

    TodoAction(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    /** The action for a command word or its abbreviation, or null. */
    @Nullable
    static TodoAction parse(String word) {
        for (TodoAction action : values()) {
            if (action.name().equals(word) || action.abbreviation.equals(word)) {
                return action;
            }
        }
        return null;
    }
}
