package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs the merge editor's keyboard actions in its panes (the panel's own, the environment's and the defaults'), and
 * holds the compare options the panel was last set to (the model's changes were computed with them).
 */
final class ActionController {
    @NotNull
    private final List<Action2> actions = new ArrayList<>();
    @Nullable
    private CompareOptions viewMode;

    ActionController(@NotNull DiffModel model, @Nullable ActionSource panelActions, @NotNull ActionDefaults defaults,
                     @Nullable ActionSource envActions, @NotNull AbstractMergePanel panel) {
        if (panelActions != null) {
            actions.addAll(panelActions.getActions());
        }
        if (envActions != null) {
            actions.addAll(envActions.getActions());
        }
        actions.addAll(defaults.create(panel));
        for (TextPane pane : new TextPane[]{panel.leftPane, panel.mergePane, panel.rightPane}) {
            pane.getTextWidget().addListener(SWT.KeyDown, e -> {
                for (Action2 action : actions) {
                    if (action.getKeyStroke() != null && action.getKeyStroke().matches(e)) {
                        action.run();
                        e.doit = false;
                        return;
                    }
                }
            });
        }
    }

    void setViewMode(@NotNull CompareOptions viewMode) {
        this.viewMode = viewMode;
    }
}
