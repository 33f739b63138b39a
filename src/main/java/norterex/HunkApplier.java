package norterex;

import org.jetbrains.annotations.NotNull;

import norterex.merge.ChangeBlock;
import norterex.merge.FocusTracker;

/**
 * Takes a change between two neighbouring panes of the merge editor (left and merge, or merge and right): the source
 * block's lines replace the target block's, and a side taken into the merge result counts as solved. Where the focus
 * goes after it is a setting.
 */
final class HunkApplier extends ChangeBlockApplier {
    @NotNull
    private final TextPane left;
    @NotNull
    private final TextPane right;
    @NotNull
    private final SettingsSource2 settings;

    HunkApplier(@NotNull TextPane left, @NotNull TextPane right, @NotNull FocusTracker focus, @NotNull SettingsSource2 settings) {
        super(left, right, focus, true);
        this.left = left;
        this.right = right;
        this.settings = settings;
    }

    @Override
    protected FocusAction resolveAction(ChangeBlock node) {
        return settings.getFocusAfterTake();
    }

    /** takeLeft: the first block's lines (in the left pane) go into the second's (in the right pane), else the other way round. */
    void apply(@NotNull ChangeBlock first, @NotNull ChangeBlock second, boolean takeLeft, @NotNull UndoContext undo) {
        final TextPane target = takeLeft ? right : left;
        if (!target.isEditable()) {
            return;
        }
        applyChange(first, second, takeLeft, undo);
        if ((takeLeft ? first : second) instanceof ChangeSide taken) {
            undo.setStatus(BlockStatus.TAKEN, taken, taken.getPair());
        }
    }
}
