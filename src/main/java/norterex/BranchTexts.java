/*
 * Supplies fixed English labels and tooltips for adding branches and tags, and labels for renaming
 * and deleting them.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** The Branch menu's labels and toolbar tooltips for adding, renaming and deleting branches and tags. */
final class BranchTexts {
    private BranchTexts() {
    }

    @NotNull
    static String getAddBranchLabel() {
        return "Add Branch";
    }

    @NotNull
    static String getAddBranchTooltip() {
        return "Add a branch at the selected commit.";
    }

    @NotNull
    static String getAddTagLabel() {
        return "Add Tag";
    }

    @NotNull
    static String getAddTagTooltip() {
        return "Add a tag at the selected commit.";
    }

    @NotNull
    static String getRenameLabel() {
        // Only the rename and delete labels go through LabelFormat, so changing that format leaves
        // the add labels as they are.
        return LabelFormat.format("Rename");
    }

    @NotNull
    static String getDeleteLabel() {
        return LabelFormat.format("Delete");
    }
}
