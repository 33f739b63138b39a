package norterex;

import java.util.ArrayList;
import java.util.List;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The standard window's view state: StandardView creates it; its RepoControls and actions read it. */
public final class StateProvider {
    private final List<StateChangeListener> listeners = new ArrayList<>();
    // the listeners' slot of the active tab, null while no tab is active
    @Nullable
    private RepoListeners current;
    @NotNull
    private ViewType mode = ViewType.history;
    @Nullable
    private ViewSub sub;
    // what the window's commands run with, and where their errors go
    @NotNull
    final SessionProvider sessions;
    @NotNull
    final AppContext app;
    @NotNull
    final ControlTarget target;
    @NotNull
    final ErrorReporter reporter;

    public StateProvider(@NotNull SessionProvider sessions, @NotNull AppContext app, @NotNull ControlTarget target,
                         @NotNull ErrorReporter reporter) {
        this.sessions = sessions;
        this.app = app;
        this.target = target;
        this.reporter = reporter;
    }

    /** The window the state belongs to, null once it is closed. */
    @Nullable
    public AbstractWindow getWindow() {
        return target.isDisposed() ? null : target.getWindow();
    }

    /** Whether the tab is the current one and a command of it runs or waits: its panes refuse drops meanwhile. */
    public boolean isCurrent(@NotNull RepoListeners repoListeners) {
        return current == repoListeners && shown != null && !shown.getActionHandler().isIdle();
    }

    @Nullable
    public RepoListeners getListeners() {
        return current;
    }

    public void deactivate() {
        current = null;
    }

    @NotNull
    public ViewType getMode() {
        return mode;
    }

    /** The part of the mode's view to focus, or null for the one it had. */
    @Nullable
    public ViewSub getSub() {
        return sub;
    }

    public void setMode(@NotNull ViewType mode, @Nullable ViewSub sub) {
        this.mode = mode;
        this.sub = sub;
        update();
        // focused once: later updates (a selection, a filter typed) leave the focus where it is
        this.sub = null;
    }

    public void update() {
        for (StateChangeListener listener : List.copyOf(listeners)) {
            listener.stateChanged();
        }
    }

    public void addListener(@NotNull StateChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(@NotNull StateChangeListener listener) {
        listeners.remove(listener);
    }

    // the controls of the shown tab and its mode selection, kept after deactivate() (then current is null)
    @Nullable
    private TabControls shown;
    @Nullable
    private ModeSelectionController shownSelection;
    // the shown tab's model, null while its repository is initialized or cloned
    @Nullable
    private RepoModel model;

    /** The tab's controls are shown now: the window's actions run on their selection. */
    public void activate(@NotNull TabControls controls, @NotNull ModeSelectionController selection) {
        current = controls.getState();
        shown = controls;
        shownSelection = selection;
        model = null;
    }

    /** The shown tab's controls, null while none is shown. */
    @Nullable
    public TabControls getShown() {
        return shown;
    }

    public void setModel(@Nullable RepoModel model) {
        this.model = model;
    }

    /** The selection of the shown tab that the actions run on; null without a shown tab with an opened repository. */
    @Nullable
    public RepoEvent getEvent() {
        final TabControls controls = shown;
        final ModeSelectionController selection = shownSelection;
        final ConversationRef repository = model != null ? model.getRepoInfo() : null;
        if (current == null || controls == null || selection == null || repository == null) {
            return null;
        }
        final SelectionUi refs = selection.getMode() == ViewType.refs ? controls.getRemoteModel() : controls.getLocalModel();
        return new RepoEvent(controls.getGraphState(), controls.getFileGraphState(), repository, refs);
    }

    @NotNull
    public ViewState getViewState() {
        final TabControls controls = shown;
        if (current == null || controls == null) {
            return ViewState.NONE;
        }
        return new ViewState(getEvent(), controls.getWorkingTreeState());
    }
}
