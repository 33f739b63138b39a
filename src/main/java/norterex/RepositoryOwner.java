package norterex;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/**
 * Where a {@link RepositoryPanel} lives: the composite its control goes in, and what its panes show for a repository
 * (for the agents panel, the tab's agent view drives each repository's pane).
 */
public interface RepositoryOwner {
    @NotNull
    Composite getPanelParent();

    /** What drives the conversations of the repository's agent pane. */
    @NotNull
    AgentPaneController attach(@NotNull ConversationRef repository);
}
