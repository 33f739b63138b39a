/*
 * Both callbacks answer only for the control itself, not its children, and leave the event
 * unchanged when no block is at the caret.
 */
package norterex;

import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleControlAdapter;
import org.eclipse.swt.accessibility.AccessibleControlEvent;
import org.jetbrains.annotations.NotNull;

/**
 * Accessibility adapter that reports the text and the expanded state of the
 * {@link RenderedBlock} at the caret of the output area.
 */
class SessionAccessibleAdapter extends AccessibleControlAdapter {

    final AgentSessionPanel owner;

    SessionAccessibleAdapter(AgentSessionPanel owner) {
        this.owner = owner;
    }

    @Override
    public void getValue(@NotNull AccessibleControlEvent e) {
        if (e.childID != ACC.CHILDID_SELF) {
            return;
        }

        // The block is looked up on every query, so the reported text follows the caret.
        final var block = owner.getBlockAtCaret();
        if (block != null) {
            e.result = block.getText();
        }
    }

    @Override
    public void getState(@NotNull AccessibleControlEvent e) {
        if (e.childID != ACC.CHILDID_SELF) {
            return;
        }

        final var block = owner.getBlockAtCaret();
        if (block == null) {
            return;
        }

        if (block.isExpandable()) {
            // The state bit is ORed into detail so that bits already set stay; a block that is not
            // expandable adds neither the expanded nor the collapsed bit.
            e.detail |= block.isExpanded() ? ACC.STATE_EXPANDED : ACC.STATE_COLLAPSED;
        }
    }
}
