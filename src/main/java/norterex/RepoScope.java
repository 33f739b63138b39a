package norterex;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;

/**
 * What the repository tabs of one standard window look their files and commits up in, shared by the tabs' search,
 * file details and diff views (RepoControls hands it to them).
 */
public final class RepoScope {
    @NotNull
    private final AppContext app;
    // the mouse cursor of the tabs' commit details views (busy while they load)
    private final ChangeSet colors = new ChangeSet("details");

    public RepoScope(@NotNull AppContext app) {
        this.app = app;
    }

    /** The cursor group of the tabs' commit details views (SearchModel's header, graph and filter panels). */
    @NotNull
    public ChangeSet getColors() {
        return colors;
    }
}
