package norterex;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

import com.miratra.norterex.ActionIds;

/**
 * A double click on a local branch in the tab's branch pane: the window's default action on the pane's selected ref
 * (refsDefault, which checks it out), as a double click in the refs pane runs it.
 */
final class RepoListenerAdapter implements Consumer<RefItem> {
    @NotNull
    private final RepoControls controls;
    @NotNull
    private final MenuBuilder menuBuilder;

    RepoListenerAdapter(@NotNull RepoControls controls, @NotNull MenuBuilder menuBuilder) {
        this.controls = controls;
        this.menuBuilder = menuBuilder;
    }

    @Override
    public void accept(@NotNull RefItem branch) {
        final Action2 action = menuBuilder.getEventSource().getAction(ActionIds.refsDefault);
        if (!controls.disposed && action != null) {
            action.run();
        }
    }
}
