/*
 * Carries what is needed to paint one box beside a run of lines: a content locator, colours and
 * optional click and hover actions.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A box painted at the right of a run of lines (startLine..endLine): its content, colours and click/hover actions. */
final class DecorationSpec {
    @NotNull final PointLocator content;
    /**
     * Only the background and the two actions are annotated as nullable; border and foreground
     * carry no nullness annotation.
     */
    @Nullable final Color background;
    final Color border;
    final Color foreground;
    @Nullable final Runnable clickAction;
    @Nullable final Runnable hoverAction;
    /**
     * startLine is read only through getStartLine, while lastLine is also read directly as a
     * field.
     */
    private final int startLine;
    final int lastLine;

    DecorationSpec(@NotNull PointLocator content, @Nullable Color background, Color border, Color foreground,
                   @Nullable Runnable clickAction, @Nullable Runnable hoverAction, int startLine, int lastLine) {
        this.content = content;
        this.background = background;
        this.border = border;
        this.foreground = foreground;
        this.clickAction = clickAction;
        this.hoverAction = hoverAction;
        this.startLine = startLine;
        this.lastLine = lastLine;
    }

    int getStartLine() {
        return startLine;
    }

    /**
     * Returns lastLine, the same value that code in this package can read from the field itself.
     */
    int getEndLine() {
        return lastLine;
    }
}
