package norterex;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** The right pane of the merge editor: its header control comes from the panel's createRightControl. */
class RightTextPane extends TextPane {
    final MergePanelFactory factory;

    RightTextPane(MergePanelFactory factory, String side, Composite parent, PaneOptions options, Settings2 settings,
                  PaneCallbacks callbacks, LineDocument doc) {
        this.factory = factory;
        super(side, parent, options, settings, callbacks, doc);
    }

    @Override
    protected Control createControl(@NotNull Composite parent) {
        return factory.panel.createRightControl(parent);
    }
}
