/*
 * Builds the conflict solver's three-pane merge panel in split layout and heads each pane with a
 * plain label. The superclass asks for the left, merge and right header controls through the
 * create methods, which read the titles array by position. refresh redraws all panes unless the
 * panel is already disposed.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The merge panel of the conflict solver: each pane headed by what it shows (ours, the result, theirs). */
final class ConflictMergePanel extends AbstractMergePanel {
    @NotNull
    private final String[] titles;

    /** titles: the left, merge and right panes' headers. */
    ConflictMergePanel(@NotNull Composite parent, boolean editable, @Nullable ActionSource actions, @NotNull PanelEnvironment env,
                       @NotNull PanelOwner owner, @NotNull String... titles) {
        // Set before the super call so the titles are already there if the superclass constructor
        // asks for the pane headers. At least three titles are needed, since index 2 is read.
        this.titles = titles;
        super(parent, LayoutMode.SPLIT, editable, actions, env, env.getOptions(), owner);
    }

    @Override
    protected @Nullable Control createLeftControl(@NotNull Composite lpcc) {
        return header(lpcc, titles[0]);
    }

    @Override
    protected @Nullable Control createMergeControl(@NotNull Composite mpcc) {
        return header(mpcc, titles[1]);
    }

    @Override
    protected @Nullable Control createRightControl(@NotNull Composite rpcc) {
        return header(rpcc, titles[2]);
    }

    @Override
    public void refresh() {
        if (!isDisposed()) {
            refreshAll();
        }
    }

    @NotNull
    private static Label header(@NotNull Composite parent, @NotNull String title) {
        final Label label = new Label(parent, SWT.NONE);
        label.setText(title);
        return label;
    }
}
