package norterex;

import com.miratra.norterex.AppContext;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The working-tree window: the local changes of the repositories it shows. Its panes come with
 * the views that later join it; until then the window is titled with the selected repository's name.
 */
public final class WorktreeTab extends Tab {
    private final Set<Repository5> repositories = new LinkedHashSet<>();

    public WorktreeTab(@NotNull AppContext app) {
        super(app, "wt", TabMode.wt);
        init();
        setTitle("");
    }

    @NotNull
    @Override
    protected Control createContent(@NotNull Composite parent) {
        return WidgetSetup.createComposite(parent);
    }

    @NotNull
    @Override
    public Set<Repository5> getRepositories() {
        return Set.copyOf(repositories);
    }

    @Override
    public void addRepositories(@NotNull Set repositories, @Nullable Repository5 active, boolean select,
                                boolean activate) {
        this.repositories.addAll(repositories);
        final Repository5 shown = active != null ? active : (Repository5) Joiner.firstOrNull(repositories);
        if (select && shown != null) {
            setTitle(shown.getName());
        }
        if (activate) {
            activate();
        }
    }
}
