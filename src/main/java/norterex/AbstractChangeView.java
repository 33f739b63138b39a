/*
 * Shows one object at a time as a diff and moves between changes. A request made while the control
 * is hidden is stored in pendingSelection and replayed on the next paint of the parent. A visible
 * control looks up the object's language through findDiff and passes it to the subclass's
 * showEntry. navigate first steps inside the current diff, then asks findChange for a neighbouring
 * object, and ends with a wrap, a popup and a beep when there is none.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractChangeView extends ChangeViewBase {
  private final NotificationPopup notifier = new NotificationPopup();

  private final DiffContext diffContext;

  ImageDiffContainer navigator;

  private BannerLabel stateStore;
  private boolean navigating;

  /**
   * Object and fallback flag of a show request made while the control was hidden; only
   * showObjectOrDefer sets it, and it is cleared when shown or on reset.
   */
  private @Nullable ChangeBatch<Object, Boolean> pendingSelection;
  @Nullable Object currentObject;
  private ViewBuilder viewPanel;

  protected AbstractChangeView(DiffContext diffContext, ViewHost parentView, ViewSession proc, ConfigStore config) {
    super(diffContext, parentView, proc, config);

    this.diffContext = diffContext;
  }

  @Override
  protected final Control createControl(ColorScheme2 colorScheme, Composite swtParent) {
    // initState runs before createView so the banner exists before any content is built, and
    // createView must create navigator before reload or restoreState use it.
    viewPanel = new ViewBuilder(swtParent, this::activate);
    initState(viewPanel);
    final Composite panel = new Composite(viewPanel.getComposite(), SWT.NONE);
    panel.setLayout(new FillLayout());
    createView(colorScheme, panel);
    installPendingHandler(swtParent);
    return viewPanel.build(panel, false);
  }

  @Override
  protected void bindActions(KeymapTarget handler, CompareContext box) {
    handler.register(nextChangeKey, new NextChangeAction(this, true), box);
    handler.register(previousChangeKey, new PreviousChangeAction(this, true), box);
  }

  @Override
  public void bindKeys(KeymapTarget handler, CompareContext box) {
    registerAction(CompareActionSetup.PREVIOUS_DIFF, new PreviousDiffAction(this), handler, box);
    registerAction(CompareActionSetup.NEXT_DIFF, new NextDiffAction(this), handler, box);
  }

  @Override
  protected void showFirstChange() {
    if (currentObject != null) {
      // Shows the current object again, scrolled to its first change, with the fallback flag set.
      showObjectOrDefer(currentObject, ScrollMode.TO_FIRST_CHANGE, true);
    }
  }

  @Override
  protected void reload(ScrollMode direction, boolean addHistory) {
    setContentControl(null);
    navigator.clear();
    super.reload(direction, addHistory);
  }

  @Override
  protected void disposeView() {
    super.disposeView();
    viewPanel.dispose();
  }

  protected void initState(ViewBuilder host) {
    stateStore = host.add(new BannerLabel());
  }

  protected Control createView(ColorScheme2 scheme, Composite parent) {
    // The cast requires the base control to be a Composite, because the navigator is built inside
    // it.
    final Control swtControl = super.createControl(scheme, parent);
    navigator = new ImageDiffContainer(getUiContext(), (Composite) swtControl);
    return swtControl;
  }

  protected final void restoreState(@NotNull ImageDiffInput change) {
    clearState();
    clearView();
    // Records whether the navigator control was already the content control, so that updateLayout
    // below runs only in that case.
    final boolean wasClear = canNavigate();

    navigator.setInput(change);

    final Control control = navigator.getControl();
    setContentControl(control);
    layoutContent();

    if (wasClear) {
      updateLayout();
    }
  }

  protected void installPendingHandler(Control control) {
    // a selection deferred while the view was hidden is shown on the next paint
    control.addListener(SWT.Paint, event -> {
      // The field is cleared before the replay, so a replay that is deferred again keeps its new
      // request instead of losing it; a replay always scrolls to the first change.
      final ChangeBatch<Object, Boolean> pending = pendingSelection;
      if (pending != null) {
        pendingSelection = null;
        showObjectOrDefer(pending.first, ScrollMode.TO_FIRST_CHANGE, pending.second);
      }
    });
  }

  public final @Nullable Object getCurrentObject() {
    return currentObject;
  }

  protected final boolean hasPending() {
    Cleanup.assertEdt();
    return pendingSelection != null;
  }

  public void reset() {
    pendingSelection = null;
    clearCurrent();
  }

  protected void clearCurrent() {
    currentObject = null;
    setContentControl(null);
    clearState();
    clearView();
  }

  protected final boolean isNavigating() {
    return navigating;
  }

  protected final void showObject(@NotNull Object object, ScrollMode direction) {
    final ChangeRef ref = getChangeRef();
    // Fallback is true only for PRESERVE with a non-null ref marked as fallback; any other
    // direction gives false.
    final boolean fallback = direction == ScrollMode.PRESERVE && ref != null && ref.isFallback();
    showObjectOrDefer(object, direction, fallback);
  }

  protected final void showObjectOrDefer(@NotNull Object object, ScrollMode direction, boolean fallback) {
    final boolean active = getControl().isVisible();
    // While hidden, the request is kept and the current object is dropped, so getCurrentObject
    // returns null until the paint replay.
    if (!active) {
      pendingSelection = new ChangeBatch<>(object, fallback);
      if (currentObject != null) {
        clearCurrent();
      }
    }
    else {
      // A show on a visible control replaces any older deferred request.
      pendingSelection = null;
      currentObject = object;

      final Language diff = findDiff(object);
      showEntry(object, direction, diff, fallback);
    }
  }

  protected abstract void showEntry(@NotNull Object object, @NotNull ScrollMode direction, @NotNull Language diff, boolean fallback);

  protected void putState(String key, @Nullable Object value) {
    stateStore.setContent(key, value);
  }

  protected void clearState() {
    stateStore.setContent(null, null);
  }

  protected final boolean hasState() {
    return stateStore.hasText();
  }

  protected final @Nullable Object getState() {
    return stateStore.getValue();
  }

  public void refresh() {
    resetContent();

    if (currentObject != null) {
      final Language change = findDiff(currentObject);
      showEntry(currentObject, ScrollMode.PRESERVE, change, false);
    }
  }

  public final Action2 createRefreshAction() {
    return new RefreshChangeAction(this);
  }

  final boolean canNavigate() {
    // True only while the navigator's control is the content control; the layout actions use this
    // to choose between navigator ordering and view layout.
    return isContentControl(navigator.getControl());
  }

  private void clearNotifications() {
    notifier.close();
  }

  private void showNotification(String text, PopupPosition localization) {
    if (notifier.isDisposed()) {
      return;
    }

    notifier.show(text, localization, false, getControl(), PopupAnchor.DEFAULT);
  }

  protected abstract @Nullable Object findChange(int delta);
  protected abstract @NotNull RelativePath toEntry(@NotNull Object object);

  private @NotNull Language findDiff(@NotNull Object object) {
    final Language diff;
    final RelativePath entry = toEntry(object);
    final String entryId = entry.getPath();
    // The entry path is passed as both arguments of the language lookup.
    diff = diffContext.getLanguages().find(entryId, entryId);
    return diff;
  }

  void navigate(boolean forward) {
    if (navigateInDiff(forward)) {
      clearNotifications();
      return;
    }

    // Forward gives delta 1, and the found object is scrolled to its first change; backward gives
    // -1 and scrolls to its last.
    final int delta = forward ? 1 : -1;
    final Object found = findAndShow(delta);

    if (found == null) {
      // With no more changes, the wrap goes the other way, and the popup appears in the bottom
      // half when going forward and the top half when going back.
      wrapNavigation(!forward, delta);

      final String message = "No more changes.";
      final PopupPosition localization = delta > 0 ? PopupPosition.BOTTOM_HALF : PopupPosition.TOP_HALF;
      showNotification(message, localization);
      Cleanup.beep();
    }
  }

  @Nullable
  private Object findAndShow(int delta) {
    // The flag is true only while findChange runs and is reset even if it throws, so isNavigating
    // tells subclasses that a lookup comes from navigation.
    navigating = true;
    final Object found;
    try {
      found = findChange(delta);
    }
    finally {
      navigating = false;
    }

    if (found != null) {
      final ScrollMode direction = delta > 0 ? ScrollMode.TO_FIRST_CHANGE : ScrollMode.TO_LAST_CHANGE;
      showObject(found, direction);
    }

    return found;
  }

  protected abstract void clearView();

}
