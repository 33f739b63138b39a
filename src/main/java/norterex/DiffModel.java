/*
 * DiffModel keeps a merge panel's change blocks inside its three panes rather than in its own
 * fields. update passes each new mapping to the matching pane's copyFrom, so the get methods read
 * the blocks back from the panes and return whatever the panes' mappings hold when called.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import norterex.merge.ChangeBlock;
import norterex.merge.LineMapping;

/** The change blocks of the three panes of a merge panel; an update places them in the panes. */
final class DiffModel {
    @NotNull
    private final TextPane left;
    @NotNull
    private final TextPane right;
    @NotNull
    private final TextPane merge;
    /**
     * Stays None until the first update; only the merge pane is also given the language.
     */
    @NotNull
    private Language language = Language.None;

    DiffModel(@NotNull TextPane left, @NotNull TextPane right, @NotNull TextPane merge) {
        this.left = left;
        this.right = right;
        this.merge = merge;
    }

    void update(@NotNull LineMapping leftChanges, @NotNull LineMapping rightChanges, @NotNull LineMapping mergeChanges, @NotNull Language language) {
        left.getMapping().copyFrom(leftChanges);
        right.getMapping().copyFrom(rightChanges);
        merge.getMapping().copyFrom(mergeChanges);
        this.language = language;
        merge.setLanguage(language);
    }

    @NotNull
    List<ChangeBlock> getLeftChanges() {
        return left.getMapping().getBlocks();
    }

    @NotNull
    List<ChangeBlock> getRightChanges() {
        return right.getMapping().getBlocks();
    }

    @NotNull
    List<ChangeBlock> getMergeChanges() {
        return merge.getMapping().getBlocks();
    }

    @NotNull
    Language getLanguage() {
        return language;
    }
}
