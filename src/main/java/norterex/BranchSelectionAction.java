package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A window action on a branch selection of the shown tab, as its host gives it: enabled while {@link #isApplicable} holds;
 * runs {@link #execute(BranchSelection, RepoEvent, ActionContext)} with that moment's selection.
 */
public abstract class BranchSelectionAction extends Action2 {
    @NotNull
    private final ActionHost host;
    @NotNull
    protected final StateProvider stateProvider;

    protected BranchSelectionAction(@NotNull ActionHost host, @NotNull StateProvider stateProvider) {
        this.host = host;
        this.stateProvider = stateProvider;
    }

    protected abstract boolean isApplicable(@NotNull BranchSelection selection, @NotNull ConversationRef repository, @NotNull RepoEvent event);

    protected abstract void execute(@NotNull BranchSelection selection, @NotNull RepoEvent event, @NotNull ActionContext ctx);

    /** Where the action's dialogs and errors show. */
    @NotNull
    protected ErrorReporter getDialogParent() {
        return stateProvider.reporter;
    }

    @Override
    protected final void execute() {
        final RepoEvent event = stateProvider.getEvent();
        final BranchSelection selection = event != null ? host.getBranchSelection(event) : null;
        if (selection != null && isApplicable(selection, event.getRepository(), event)) {
            execute(selection, event, ActionContext.of(event, false));
        }
    }

    @Override
    protected final boolean isEnabled() {
        final RepoEvent event = stateProvider.getEvent();
        final BranchSelection selection = event != null ? host.getBranchSelection(event) : null;
        return selection != null && isApplicable(selection, event.getRepository(), event);
    }
}
