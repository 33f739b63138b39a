package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * What a standard window shows of its active repository tab, as its StateProvider hands it to the panes and actions:
 * the selection the actions run on, and the state of the working-tree files pane. Both are null without an active tab.
 */
public final class ViewState {
    public static final ViewState NONE = new ViewState(null, null);

    @Nullable
    public final RepoEvent event;
    @Nullable
    public final FileViewState details;

    public ViewState(@Nullable RepoEvent event, @Nullable FileViewState details) {
        this.event = event;
        this.details = details;
    }
}
