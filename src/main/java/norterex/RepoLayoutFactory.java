package norterex;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/** Makes the hosts the panes of a repository tab are built in, one per place of the window's layout. */
final class RepoLayoutFactory {
    /** A host in the place; the control the pane shows there is the host's. */
    @NotNull
    PanelHost createLayout(@NotNull Composite place) {
        return new PanelHost(place);
    }
}
