package norterex;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/** The sidebar of the history modes: shows the panel of the mode (branches, refs, stashes, reflog, compact agent). */
public final class HistorySidebar {
    private final StackPanel composite;
    private final boolean withStashes;
    private final boolean withReflog;
    private final Map<ViewType, StackPanel> panels = new EnumMap<>(ViewType.class);

    public HistorySidebar(@NotNull Composite parent, boolean withStashes, boolean withReflog) {
        this.composite = new StackPanel(parent);
        this.withStashes = withStashes;
        this.withReflog = withReflog;
    }

    @NotNull
    public Composite getComposite() {
        return composite;
    }

    public void setHistoryPanel(@NotNull StackPanel panel, @NotNull ViewFilter filter) {
        panels.put(ViewType.history, panel);
    }

    public void setRefsPanel(@NotNull StackPanel panel, @NotNull ViewFilter filter) {
        panels.put(ViewType.refs, panel);
    }

    public void setCompactAgentPanel(@NotNull StackPanel panel, @NotNull ViewFilter filter) {
        panels.put(ViewType.agentCompact, panel);
    }

    public void setStashesPanel(@NotNull StackPanel panel) {
        panels.put(ViewType.stashes, panel);
    }

    public void setReflogPanel(@NotNull StackPanel panel, @NotNull ViewFilter filter) {
        panels.put(ViewType.reflog, panel);
    }

    /** The sidebar has no mode switch of its own; the window's state hub changes the mode. */
    public void setCoordinator(@NotNull StateProvider coordinator) {
    }

    /** Shows the panel of the mode (the branches when the window has no stashes or reflog panel); true if it changed. */
    public boolean showView(@NotNull ViewType view) {
        final boolean shown = (view != ViewType.stashes || withStashes) && (view != ViewType.reflog || withReflog);
        final StackPanel panel = panels.get(shown ? view : ViewType.history);
        if (composite.getShown() == panel) {
            return false;
        }
        composite.show(panel);
        return true;
    }

    public void setActive(boolean active) {
        composite.setEnabled(active);
    }

    public void reload() {
        composite.layout(true, true);
    }
}
