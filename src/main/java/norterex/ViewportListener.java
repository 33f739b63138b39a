package norterex;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/** A side pane scrolled or changed size: the changes view redraws its overlay and the moved-block navigator, once, later. */
final class ViewportListener implements Listener {
    private final ChangesViewBase view;

    ViewportListener(ChangesViewBase view) {
        this.view = view;
        view.deferredUpdater.setTask(() -> {
            view.overlayCanvas.redraw();
            view.changeNavigator.update();
        }, view.splitPane);
    }

    @Override
    public void handleEvent(Event event) {
        view.scheduleUpdate();
    }
}
