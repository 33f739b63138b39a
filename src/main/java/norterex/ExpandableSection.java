/*
 * Builds a two-column composite of an arrow button and a title label; a click on either toggles
 * the section. apply keeps the arrow direction, the content's visibility and its grid exclusion in
 * line with the expanded flag, then fits the shell's height to the content while the shell is
 * visible, or else only lays out the content's parent. setContent may come after construction, as
 * apply does nothing to content that is still null.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A heading with an arrow that shows or hides the content below it; the window grows or shrinks with it. */
final class ExpandableSection {
    private final Composite control;
    private final Button arrow;
    @NotNull
    private final WindowHandle window;
    @Nullable
    private Control content;
    private boolean expanded;

    ExpandableSection(@NotNull String title, @NotNull Composite parent, @NotNull WindowHandle window) {
        this.window = window;
        control = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = layout.marginHeight = 0;
        control.setLayout(layout);
        arrow = new Button(control, SWT.ARROW | SWT.RIGHT);
        Label label = new Label(control, SWT.NONE);
        label.setText(title);
        arrow.addListener(SWT.Selection, e -> setExpanded(!expanded));
        // The title is clickable too, toggling just like the arrow.
        label.addListener(SWT.MouseUp, e -> setExpanded(!expanded));
    }

    @NotNull
    Control getControl() {
        return control;
    }

    void setContent(@NotNull Control content) {
        this.content = content;
        apply();
    }

    void setExpanded(boolean expanded) {
        this.expanded = expanded;
        apply();
        // once more after the window's layout has placed the content
        Cleanup.asyncExec(this::apply, control);
    }

    private void apply() {
        if (control.isDisposed()) {
            return;
        }
        arrow.setAlignment(expanded ? SWT.DOWN : SWT.RIGHT);
        if (content == null || content.isDisposed()) {
            return;
        }
        content.setVisible(expanded);
        if (content.getLayoutData() instanceof GridData data) {
            // Excluded so a hidden content takes no space in the grid.
            data.exclude = !expanded;
        }
        Shell shell = window.getShell();
        if (shell != null && !shell.isDisposed() && shell.isVisible()) {
            shell.layout(true, true);
            // Keeps the current width and computes only the height the content needs at that
            // width.
            Point size = shell.computeSize(shell.getSize().x, SWT.DEFAULT);
            shell.setSize(shell.getSize().x, size.y);
        } else {
            // Before the shell is shown, resizing it is left to its first layout.
            content.getParent().layout(true);
        }
    }
}
