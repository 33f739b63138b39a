package norterex;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

/** The mouse wheel over the merge editor outside the panes' texts (gutters, scroll bar) scrolls all panes together by the common scroll bar. */
final class PaneInitializer implements Listener {
    @NotNull
    private final AbstractMergePanel panel;

    PaneInitializer(@NotNull AbstractMergePanel panel, @NotNull PanelEnvironment env) {
        this.panel = panel;
    }

    @Override
    public void handleEvent(Event event) {
        panel.layout.scrollBy(panel.layout.getTopPixel() - event.count);
        panel.navigator.syncEditorPositions();
        panel.leftRefresher.refresh();
        panel.rightRefresher.refresh();
    }
}
