package norterex;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** The merge pane of the merge editor: its header control comes from the panel's createMergeControl. */
class MergeTextPane extends TextPane {
    final MergePanelFactory factory;

    MergeTextPane(MergePanelFactory factory, String side, Composite parent, PaneOptions options, Settings2 settings,
                  PaneCallbacks callbacks, LineDocument doc) {
        this.factory = factory;
        super(side, parent, options, settings, callbacks, doc);
    }

    @Override
    protected Control createControl(@NotNull Composite parent) {
        return factory.panel.createMergeControl(parent);
    }
}
