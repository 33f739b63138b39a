/*
 * Menu action that collapses every toggleable block that is currently expanded in the owner
 * panel's rendered output. It is enabled only when a render model exists and at least one such
 * block is expanded.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** The output's context menu item that collapses every expanded block of the agent session panel's output. */
final class CollapseAllAction extends Action2 {
    private final @NotNull AgentSessionPanel owner;

    CollapseAllAction(@NotNull AgentSessionPanel owner, @NotNull String text) {
        super(text);
        this.owner = owner;
        // The call comes after owner is assigned, because isEnabled reads owner.
        refresh();
    }

    @Override
    protected boolean isEnabled() {
        return owner.renderModel != null
               && owner.buildRenderedOutput().blocks().values().stream().anyMatch(block -> block.isToggleable() && block.isExpanded());
    }

    @Override
    protected void execute() {
        if (owner.renderModel == null) {
            return;
        }
        // Collapsed blocks are skipped, so toggleBlock is called only on blocks that are expanded
        // at this point.
        for (RenderedBlock block : owner.buildRenderedOutput().blocks().values()) {
            if (block.isToggleable() && block.isExpanded()) {
                owner.toggleBlock(block);
            }
        }
    }
}
