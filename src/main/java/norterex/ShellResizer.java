package norterex;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/**
 * Resizes a shell for a pane whose content grows or shrinks (CollapsiblePane), then has the pane lay out its content
 * for the new size. A maximized or full-screen shell keeps its size: the content is given the size instead.
 */
public abstract class ShellResizer {

    protected final void resizeShell(@NotNull Shell shell, @NotNull Point size) {
        if (shell.getMaximized() || shell.getFullScreen()) {
            applySize(size.x, size.y);
        } else if (!shell.getSize().equals(size)) {
            shell.setSize(size);
        }
        refreshLayout();
    }

    /** Gives the pane's content the size the shell couldn't take. */
    protected abstract void applySize(int width, int height);

    /** Lays out the pane's content for the shell's new size. */
    protected abstract void refreshLayout();
}
