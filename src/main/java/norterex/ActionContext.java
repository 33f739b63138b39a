package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where the window's actions read what they run on: the selection of the shown repository tab. The window (StandardView)
 * answers with its view state's; an action that runs takes the selection of that moment (of(event)).
 */
public interface ActionContext {
    /** The shown tab's selection, null while no repository tab is shown. */
    @Nullable
    default RepoEvent getEvent() {
        return this instanceof StandardView view && view.historyPanel != null ? view.historyPanel.getEvent() : null;
    }

    /** The shown tab's repository. */
    @NotNull
    default ConversationRef getConversation() {
        return Check.notNull(getEvent()).getRepository();
    }

    /** The refs selected in the shown tab's refs pane. */
    @NotNull
    default SelectionState getSelection() {
        return new SelectionState(getEvent(), isBusy());
    }

    /** Where the shown tab's selection has its focus (the graph's focused row, else the refs pane's ref). */
    @NotNull
    default FocusState getState() {
        return new FocusState(getEvent());
    }

    /** Whether the window runs a command now. */
    default boolean isBusy() {
        return this instanceof StandardView view && view.getBusyState() == BusyState.busy;
    }

    /** The commits (and the branch) selected in the shown tab's graph. */
    @NotNull
    default SelectedCommitData getCommitData() {
        final RepoEvent event = getEvent();
        return new SelectedCommitData(event != null ? event.getCommitLog() : null);
    }

    /** Where the ref an action runs on was selected: the graph's branch, else the refs pane's. */
    @Nullable
    default RefMode getParent() {
        final RepoEvent event = getEvent();
        if (event == null) {
            return null;
        }
        return event.getCommitLog().getBranch() != null ? RefMode.GRAPH : event.getRefs().getSelectedItem() != null ? RefMode.LIST : null;
    }

    /** The shown repository's branches with the refs they are based on. */
    @NotNull
    default RefIndex getRefIndex() {
        final RepoEvent event = getEvent();
        final RepoModel model = event != null ? event.getCommitLog().getModel() : null;
        return new RefIndex(model != null ? model.getTracking() : TrackingInfo.EMPTY);
    }

    /** The hosting provider's repository the shown repository's pull requests are made in, if a remote lies on one. */
    @NotNull
    default ProviderSelection getProviderSelection() {
        return ProviderSelection.of(getEvent() != null ? getConversation() : null);
    }

    /** The shown repository's checked-out branch with the branch it tracks. */
    @NotNull
    default RepositoryInfo getRepositoryInfo() {
        return RepositoryInfo.of(getEvent());
    }

    /** The shown repository's branches with their tracking (the branch each tracks, how far ahead it is). */
    @NotNull
    default TrackingInfo getTrackingOptions() {
        final RepoEvent event = getEvent();
        final RepoModel model = event != null ? event.getCommitLog().getModel() : null;
        return model != null ? model.getTracking() : TrackingInfo.EMPTY;
    }

    /** A context that answers with the given selection. */
    @NotNull
    static ActionContext of(@Nullable RepoEvent event, boolean busy) {
        return new ActionContext() {
            @Override
            public RepoEvent getEvent() {
                return event;
            }

            @Override
            public boolean isBusy() {
                return busy;
            }
        };
    }
}
