package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Slider;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Arranges the merge editor: left pane, gutter, merge pane, gutter, right pane, and a scroll bar for all of them (the
 * common scroll position the panes follow). Subclasses make the five parts.
 */
abstract class MergeLayout implements ScrollTarget {
    private final boolean twoPane;
    @NotNull
    private final LineDocument doc;
    @Nullable
    private Composite root;
    @Nullable
    private Slider slider;
    @NotNull
    private LayoutMode mode = LayoutMode.SPLIT;
    @Nullable
    private Listener handler;
    private Control[] gutters = new Control[0];

    protected abstract Control createLeftPane(Composite parent);

    protected abstract Control createLeftGutter(Composite parent);

    protected abstract Control createMergePane(Composite parent);

    protected abstract Control createRightGutter(Composite parent);

    protected abstract Control createRightPane(Composite parent);

    protected abstract int getLeftLineCount();

    /** After the mode changed: the panes' contents are shown anew. */
    protected abstract void onModelChanged();

    /** After the mode changed: the parts' arrangement is set anew. */
    protected abstract void onLayoutChanged();

    /** twoPane: the panes can be edited (the merge result and both sides). */
    MergeLayout(boolean twoPane, @NotNull LineDocument doc) {
        this.twoPane = twoPane;
        this.doc = doc;
    }

    /** Makes the parts in the parent: the merge pane first (the gutters take its line positions), then the sides and gutters. */
    void setup(@NotNull LayoutMode mode, @NotNull Composite parent) {
        this.mode = mode;
        root = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout(6, false);
        layout.marginWidth = layout.marginHeight = 0;
        layout.horizontalSpacing = 0;
        root.setLayout(layout);
        final Control merge = createMergePane(root);
        final Control left = createLeftPane(root);
        final Control right = createRightPane(root);
        final Control leftGutter = createLeftGutter(root);
        final Control rightGutter = createRightGutter(root);
        slider = new Slider(root, SWT.VERTICAL);
        left.moveAbove(null);
        leftGutter.moveBelow(left);
        merge.moveBelow(leftGutter);
        rightGutter.moveBelow(merge);
        right.moveBelow(rightGutter);
        for (Control pane : new Control[]{left, merge, right}) {
            pane.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        }
        for (Control gutter : new Control[]{leftGutter, rightGutter}) {
            final GridData data = new GridData(SWT.FILL, SWT.FILL, false, true);
            data.widthHint = 36;
            gutter.setLayoutData(data);
        }
        slider.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
        slider.addListener(SWT.Selection, e -> fire(SWT.Selection));
        root.addListener(SWT.Resize, e -> fire(SWT.Resize));
        gutters = new Control[]{leftGutter, rightGutter, slider};
        arrange();
        onModelChanged();
    }

    // SPLIT: the six parts in a row; STACKED: the three panes in a column, without the gutters and the common scroll bar
    private void arrange() {
        final boolean stacked = mode == LayoutMode.STACKED;
        ((GridLayout) root.getLayout()).numColumns = stacked ? 1 : 6;
        for (Control part : gutters) {
            ((GridData) part.getLayoutData()).exclude = stacked;
            part.setVisible(!stacked);
        }
    }

    @NotNull
    Composite getControl() {
        return root;
    }

    void setMinimumSize(@NotNull Point size) {
        final GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.minimumWidth = size.x;
        data.minimumHeight = size.y;
        root.setLayoutData(data);
    }

    boolean isTwoPane() {
        return twoPane;
    }

    boolean isDisposed() {
        return root == null || root.isDisposed();
    }

    /** While busy the editor takes no input and shows the wait cursor. */
    void setBusy(boolean busy) {
        root.setEnabled(!busy);
        root.setCursor(busy ? root.getDisplay().getSystemCursor(SWT.CURSOR_WAIT) : null);
    }

    void setMode(@NotNull LayoutMode mode) {
        if (this.mode != mode) {
            this.mode = mode;
            arrange();
            onLayoutChanged();
            onModelChanged();
            root.layout(true, true);
        }
    }

    @NotNull
    LayoutMode currentMode() {
        return mode;
    }

    /** Gets Selection when the common scroll bar moved and Resize when the editor's size changed. */
    void setHandler(@NotNull Listener handler) {
        this.handler = handler;
    }

    private void fire(int type) {
        if (handler != null) {
            final Event event = new Event();
            event.type = type;
            event.widget = root;
            handler.handleEvent(event);
        }
    }

    // ScrollTarget: the common scroll bar, in virtual lines

    @Override
    public int getTopPixel() {
        return slider == null ? 0 : slider.getSelection();
    }

    @Override
    public void scrollBy(int offset) {
        if (slider != null) {
            slider.setSelection(Math.max(0, offset));
        }
    }

    @Override
    public void updateScroll(boolean reposition, int topLine, int center, int bottomOffset, int totalLines) {
        if (slider == null) {
            return;
        }
        final int thumb = Math.max(1, Math.min(center, totalLines));
        slider.setValues(reposition ? topLine : slider.getSelection(), 0, Math.max(thumb, totalLines + bottomOffset - center), thumb, 1, thumb);
    }

    @Override
    public boolean isReady() {
        return slider != null && !slider.isDisposed() && getLeftLineCount() > 0;
    }
}
