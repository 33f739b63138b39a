package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.jetbrains.annotations.NotNull;

import norterex.merge.ChangeBlock;

/** Scrolling one pane of the merge editor by its own scroll bar or wheel scrolls the other two to the matching lines. */
final class PaneLinker {
    private PaneLinker() {
    }

    static void link(@NotNull TextPane left, @NotNull TextPane right, @NotNull TextPane merge) {
        final TextPane[] panes = {left, right, merge};
        for (TextPane pane : panes) {
            final StyledText text = pane.getTextWidget();
            final Runnable follow = () -> {
                for (TextPane other : panes) {
                    if (other != pane) {
                        other.setScrollOffset(matchingTop(pane, other));
                    }
                }
            };
            if (text.getVerticalBar() != null) {
                text.getVerticalBar().addListener(SWT.Selection, e -> follow.run());
            }
            text.addListener(SWT.MouseVerticalWheel, e -> text.getDisplay().asyncExec(() -> {
                if (!text.isDisposed()) {
                    follow.run();
                }
            }));
        }
    }

    /** The other pane's line matching this pane's top line: as far into the same block, or below the same block's end. */
    static int matchingTop(@NotNull TextPane pane, @NotNull TextPane other) {
        final int top = pane.getTopLine();
        ChangeBlock above = null;
        for (ChangeBlock block : pane.getMapping().getBlocks()) {
            final Integer start = pane.getMapping().getStart(block);
            if (start != null && start <= top) {
                above = block;
            }
        }
        if (above == null || other.getStartLine(above) < 0) {
            return top;
        }
        final int start = pane.getStartLine(above);
        final int end = pane.getEndLine(above);
        return top < end ? other.getStartLine(above) + Math.min(top - start, other.getEndLine(above) - other.getStartLine(above))
                         : other.getEndLine(above) + top - end;
    }
}
