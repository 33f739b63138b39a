package norterex;

import org.jetbrains.annotations.NotNull;

/** How far a reset goes: HEAD only, HEAD and the index, or HEAD, the index and the working tree (git reset's options). */
public enum ResetMode {
    SOFT("soft", "Soft", "Only the branch moves; the index and the working tree keep their changes."),
    MIXED("mixed", "Mixed", "The branch and the index are reset; the working tree keeps its changes."),
    HARD("hard", "Hard", "The branch, the index and the working tree are reset; local changes are lost.");

    @NotNull
    private final String option;
    @NotNull
    private final String label;
    @NotNull
    private final String description;

    ResetMode(@NotNull String option, @NotNull String label, @NotNull String description) {
        this.option = option;
        this.label = label;
        this.description = description;
    }

    /** The option of git reset, without the leading dashes. */
    @NotNull
    public String getOption() {
        return option;
    }

    @NotNull
    public String getLabel() {
        return label;
    }

    @NotNull
    public String getDescription() {
        return description;
    }

    /** Whether the reset rewrites the working tree's files. */
    public boolean isWorkspace() {
        return this == HARD;
    }
}
