package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A banner that a {@link ViewBuilder} shows above its content while the banner has something to say: a line of
 * text and optional buttons, laid out by the banner itself.
 */
abstract class AbstractPane {
    static final int MARGIN = 4;
    private static final int GAP = 6;

    @Nullable private Composite composite;
    @Nullable private Runnable relayout;
    @Nullable private Runnable afterAction;
    private final List<Button> laidOutButtons = new ArrayList<>();
    private boolean shown;

    /** Creates the banner's widgets in its own composite. */
    protected abstract void createContent(@NotNull Composite parent);

    /** Updates the banner's texts; returns whether it is to be shown, which it may only be while available. */
    protected abstract boolean refreshText(boolean available);

    /** The banner's least width and its height. */
    protected abstract Point computeSize();

    /** Places the banner's widgets in its composite's client area. */
    protected abstract void layoutBanner();

    final void create(@NotNull Composite parent, @NotNull Runnable relayout, @NotNull Runnable afterAction) {
        this.relayout = relayout;
        this.afterAction = afterAction;
        final Composite composite = new Composite(parent, SWT.NONE);
        this.composite = composite;
        composite.setLayout(new org.eclipse.swt.widgets.Layout() {
            @Override
            protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
                final Point size = AbstractPane.this.computeSize();
                return new Point(size.x + 2 * MARGIN, size.y + 2 * MARGIN);
            }

            @Override
            protected void layout(Composite composite, boolean flushCache) {
                laidOutButtons.clear();
                layoutBanner();
            }
        });
        createContent(composite);
        composite.setVisible(false);
    }

    @NotNull
    final Composite getComposite() {
        return Check.notNull(composite);
    }

    /** Asks the banner for its state; shows or hides its composite; returns whether it is shown. */
    final boolean update(boolean available) {
        shown = composite != null && !composite.isDisposed() && refreshText(available);
        if (composite != null && !composite.isDisposed()) {
            composite.setVisible(shown);
        }
        return shown;
    }

    final boolean isShown() {
        return shown;
    }

    /** Tells the host that the banner's content or visibility changed. */
    protected final void requestLayout() {
        if (relayout != null) {
            relayout.run();
        }
    }

    @NotNull
    protected final StyledText createText() {
        final StyledText text = WidgetSetup.styledText(getComposite(), SWT.READ_ONLY | SWT.WRAP);
        text.setEditable(false);
        text.setCaret(null);
        return text;
    }

    @NotNull
    protected final Button createButton(@NotNull Action2 action) {
        final Button button = WidgetSetup.createButton(false, getComposite());
        button.setText(action.getText() != null ? action.getText() : "");
        if (action.getToolTipText() != null) {
            button.setToolTipText(action.getToolTipText());
        }
        button.setEnabled(action.isEnabled());
        action.addListener(property -> {
            if (!button.isDisposed()) {
                button.setText(action.getText() != null ? action.getText() : "");
                button.setEnabled(action.isEnabled());
            }
        });
        button.addListener(SWT.Selection, e -> {
            action.run();
            if (afterAction != null) {
                afterAction.run();
            }
        });
        return button;
    }

    @NotNull
    protected final Point computeButtonSize(@NotNull Button button) {
        return button.computeSize(SWT.DEFAULT, SWT.DEFAULT);
    }

    /** Puts the button at the right end of the banner, left of the buttons placed before it. */
    protected final void layoutButton(@NotNull Button button) {
        final Rectangle area = getComposite().getClientArea();
        int right = area.x + area.width - MARGIN;
        for (Button other : laidOutButtons) {
            right = Math.min(right, other.getBounds().x - GAP);
        }
        final Point size = computeButtonSize(button);
        button.setBounds(right - size.x, area.y + (area.height - size.y) / 2, size.x, size.y);
        laidOutButtons.add(button);
    }

    /** The control's preferred size; with wrap, its width is held to the width its parent has left for it. */
    @NotNull
    protected static Point measure(@NotNull Control control, boolean wrap) {
        if (wrap) {
            final int width = freeWidth(control);
            if (width > 0) {
                final Point preferred = control.computeSize(SWT.DEFAULT, SWT.DEFAULT);
                if (preferred.x > width) {
                    return control.computeSize(width, SWT.DEFAULT);
                }
                return preferred;
            }
        }
        return control.computeSize(SWT.DEFAULT, SWT.DEFAULT);
    }

    /** Gives the control the room of its parent left of the parent's visible buttons, centred vertically; with fill, all of it. */
    protected static void arrange(@NotNull Control control, boolean fill) {
        final Rectangle area = control.getParent().getClientArea();
        final int width = Math.max(0, freeWidth(control));
        final Point size = measure(control, true);
        final int height = Math.min(size.y, Math.max(0, area.height - 2 * MARGIN));
        control.setBounds(area.x + MARGIN, area.y + (area.height - height) / 2, fill ? width : Math.min(width, size.x), height);
    }

    private static int freeWidth(@NotNull Control control) {
        final Composite parent = control.getParent();
        final Rectangle area = parent.getClientArea();
        int right = area.x + area.width - MARGIN;
        for (Control sibling : parent.getChildren()) {
            if (sibling != control && sibling instanceof Button && sibling.getVisible()) {
                final Rectangle bounds = sibling.getBounds();
                if (bounds.width > 0) {
                    right = Math.min(right, bounds.x - GAP);
                }
            }
        }
        return right - (area.x + MARGIN);
    }
}
