package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The change views' base: a content area showing one control at a time (the view's text or image comparison), the
 * layout toggles' state, and the hooks a view fills in: its actions and keys, stepping through the shown change's
 * differences and where it wraps. The navigators run the action they find with DEFAULT_EXECUTOR unless given another.
 */
abstract class ChangeViewBase {
    /** Runs a navigation action at once (on the UI thread the action was invoked on). */
    @NotNull
    static final Consumer<Runnable> DEFAULT_EXECUTOR = Runnable::run;

    /** The ids of the layout toggles: the sides beside each other, the sides over each other. */
    protected static final Event2 nextChangeKey = Event2.of("view-layout-left-beside-right");
    protected static final Event2 previousChangeKey = Event2.of("view-layout-left-over-right");

    private static final String HORIZONTAL_LAYOUT = "changes.horizontalLayout";

    @NotNull
    private final DiffContext diffContext;
    @NotNull
    private final ViewHost host;
    @NotNull
    private final ViewSession session;
    @NotNull
    private final ConfigStore config;
    private final List<ViewAction> viewActions = new ArrayList<>();
    private final StackLayout contentLayout = new StackLayout();
    @Nullable
    private Composite content;
    @Nullable
    private Control control;

    protected ChangeViewBase(@NotNull DiffContext diffContext, @NotNull ViewHost host, @NotNull ViewSession session, @NotNull ConfigStore config) {
        this.diffContext = diffContext;
        this.host = host;
        this.session = session;
        this.config = config;
    }

    /** Makes the view's control in the parent and binds its actions and keys in the window's context. */
    @NotNull
    public final Control create(@NotNull ColorScheme2 scheme, @NotNull Composite parent, @NotNull KeymapTarget keys, @NotNull CompareContext context) {
        final Control created = createControl(scheme, parent);
        control = created;
        created.addListener(SWT.Dispose, e -> disposeView());
        bindActions(keys, context);
        bindKeys(keys, context);
        updateLayout();
        return created;
    }

    /** The content area: shows the control set by setContentControl, filling it. */
    @NotNull
    protected Control createControl(@NotNull ColorScheme2 scheme, @NotNull Composite parent) {
        final Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(contentLayout);
        content = composite;
        return composite;
    }

    protected abstract void bindActions(@NotNull KeymapTarget handler, @NotNull CompareContext context);

    protected abstract void bindKeys(@NotNull KeymapTarget handler, @NotNull CompareContext context);

    protected abstract void showFirstChange();

    /** Drops the shown content and shows the change again (the base: from its first change; addHistory: the position is kept for going back). */
    protected void reload(@NotNull ScrollMode position, boolean addHistory) {
        resetContent();
        showFirstChange();
    }

    /** The view's control is gone: its actions are released. */
    protected void disposeView() {
        for (ViewAction action : viewActions) {
            action.dispose();
        }
        viewActions.clear();
    }

    /** The settings the view's panes keep their choices in. */
    @NotNull
    protected final ConfigStore getUiContext() {
        return config;
    }

    /** Shows the control (a child of the content area) as the view's content; null shows none. */
    protected final void setContentControl(@Nullable Control contentControl) {
        Check.isTrue(contentControl == null || contentControl.getParent() == content);
        if (contentLayout.topControl != contentControl) {
            contentLayout.topControl = contentControl;
            layoutContent();
        }
    }

    protected final boolean isContentControl(@Nullable Control contentControl) {
        return contentControl != null && contentLayout.topControl == contentControl;
    }

    protected final void layoutContent() {
        if (content != null && !content.isDisposed()) {
            content.layout(true, true);
        }
    }

    /** The layout or the content changed: the layout actions read their state again, the content is laid out. */
    protected void updateLayout() {
        for (ViewAction action : viewActions) {
            action.updateState();
        }
        layoutContent();
    }

    /** The compared contents shown, null while none is. */
    @Nullable
    protected abstract ChangeRef getChangeRef();

    /** Drops the shown content before it is read again. */
    protected void resetContent() {
        setContentControl(null);
        updateLayout();
    }

    /** Moves to the next (previous) difference within the shown change; false when there is none that way. */
    protected abstract boolean navigateInDiff(boolean forward);

    /** There is no more difference that way: the next step starts over at the start (toStart) or the end. */
    protected abstract void wrapNavigation(boolean toStart, int delta);

    protected final void registerAction(@NotNull Event2 id, @NotNull Action2 action, @NotNull KeymapTarget handler, @NotNull CompareContext context) {
        handler.register(id, action, context);
    }

    @NotNull
    public final Control getControl() {
        return Check.notNull(control);
    }

    /** The view takes the focus (back): its shown content, else its content area. */
    protected void activate() {
        final Control shown = contentLayout.topControl;
        if (shown != null && !shown.isDisposed()) {
            shown.setFocus();
        }
        else if (content != null && !content.isDisposed()) {
            content.setFocus();
        }
    }

    /** Whether the shown content has two sides the layout toggles arrange. */
    protected abstract boolean canToggleLayout();

    protected final boolean isHorizontalLayout() {
        return config.getBoolean(HORIZONTAL_LAYOUT, true);
    }

    protected final void setHorizontalLayout(boolean horizontal) {
        config.setBoolean(HORIZONTAL_LAYOUT, horizontal);
        updateLayout();
    }

    final void addViewAction(@NotNull ViewAction action) {
        viewActions.add(action);
    }
}
