/*
 * Adds two items to a merge pane's context menu, labelled with prefix and the other pane's name
 * from the subclass. Show moves the other pane to the counterpart of the change at the clicked
 * line; Undo undoes the other pane's last edit through its UndoContext. Both refresh the whole
 * panel afterwards.
 */
package norterex;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

import norterex.merge.ChangeBlock;

/** The context menu items that show the current change's counterpart in another pane, and undo that pane's last edit. */
abstract class NavigationMenuItems implements MenuItemContributor {
    @NotNull
    private final AbstractMergePanel panel;
    @NotNull
    private final TextPane pane;
    @NotNull
    private final TextPane other;
    @NotNull
    private final String prefix;
    @NotNull
    private final Function<ChangeBlock, ChangeBlock> counterpart;
    @NotNull
    private final UndoContext otherUndo;

    NavigationMenuItems(@NotNull AbstractMergePanel panel, @NotNull TextPane pane, @NotNull TextPane other, @NotNull String prefix,
                        @NotNull Function<ChangeBlock, ChangeBlock> counterpart, @NotNull UndoContext otherUndo) {
        this.panel = panel;
        this.pane = pane;
        this.other = other;
        this.prefix = prefix;
        this.counterpart = counterpart;
        this.otherUndo = otherUndo;
    }

    /** The other pane's name in the items' texts. */
    @NotNull
    abstract String getOtherName();

    @Override
    public void createMenuItems(int localIndex, Integer remoteIndex, @NotNull ActionSink sink) {
        final ChangeBlock block = pane.getMapping().getBlockAt(localIndex);
        // The counterpart is looked up only when the item is chosen.
        final Action2 show = Action2.create(prefix + "Show Change in " + getOtherName(), () -> {
            final ChangeBlock target = counterpart.apply(block);
            other.setCurrentBlock(target);
            other.revealCaret();
            panel.refreshAll();
        });
        // Needs a block at the line; then the merge pane allows only a block that isn't a
        // ChangeSide, any other pane only one that is.
        show.setEnabled(block != null && (pane != panel.mergePane) == (block instanceof ChangeSide));
        sink.add(show);
        final Action2 undo = Action2.create(prefix + "Undo in " + getOtherName(), () -> {
            otherUndo.undo();
            panel.refreshAll();
        });
        // The undo state is read once, when the menu is built.
        undo.setEnabled(otherUndo.canUndo());
        sink.add(undo);
    }
}
