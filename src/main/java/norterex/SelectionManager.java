package norterex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.miratra.norterex.AppContext;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The page a standard window shows while no repository tab is selected: the known repositories, one of which a
 * double click opens in the window. It also keeps which repositories the window has open.
 */
final class SelectionManager {
    @NotNull
    private final AppContext app;
    @NotNull
    private final Tab view;
    @NotNull
    private final Composite emptyView;
    @NotNull
    private final ToolBar toolbar;
    @NotNull
    private final org.eclipse.swt.widgets.List list;
    private final List<Repository5> shown = new ArrayList<>();
    private final Set<Repository5> open = new HashSet<>();
    // keeps the open set to the repositories some window still shows
    private final RepositoryListener openListener = new RepositoryListener() {
        @Override
        public void onRepositoryUpdated(@NotNull Repository5 repository) {
        }

        @Override
        public void onRepositoriesUpdated(@NotNull Set repositories, @NotNull List events, @NotNull Set states) {
            open.retainAll(states);
        }

        @Override
        public void onRepositoryRemoved(@NotNull Repository5 repository) {
            open.remove(repository);
        }
    };
    @Nullable
    private Runnable selectionHandler;
    @Nullable
    private RepositoryResolver resolver;

    SelectionManager(@NotNull AppContext app, @NotNull Tab view, @NotNull StackPanel parent) {
        this.app = app;
        this.view = view;
        emptyView = WidgetSetup.createComposite(parent);
        emptyView.setLayout(new GridLayout(1, false));
        toolbar = new ToolBar(emptyView, SWT.FLAT);
        list = new org.eclipse.swt.widgets.List(emptyView, SWT.SINGLE | SWT.V_SCROLL);
        list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        list.addListener(SWT.Selection, e -> {
            if (selectionHandler != null) {
                selectionHandler.run();
            }
        });
        list.addListener(SWT.DefaultSelection, e -> {
            final Repository5 repository = getSelected();
            if (repository != null) {
                view.addRepositories(Set.of(repository), repository, true, true);
            }
        });
    }

    @NotNull
    Control getEmptyView() {
        return emptyView;
    }

    @NotNull
    Control getToolbar() {
        return toolbar;
    }

    /** Runs when the selection in the list changes. */
    void setSelectionHandler(@Nullable Runnable handler) {
        selectionHandler = handler;
    }

    void initialize(@NotNull MenuContext eventSource, @NotNull RepositoryResolver resolver, @NotNull ErrorReporter reporter) {
        this.resolver = resolver;
        resolver.addListener(openListener);
        showEmptyView();
    }

    /** Fills the page with the known repositories. */
    void showEmptyView() {
        if (list.isDisposed()) {
            return;
        }
        shown.clear();
        shown.addAll(app.getState().getRepoMap().getKeys());
        list.setItems(shown.stream().map(Repository5::getName).toArray(String[]::new));
    }

    /** The window now shows the repository; true if it did not before. */
    boolean track(@NotNull Repository5 repository) {
        return open.add(repository);
    }

    boolean isSelected(@NotNull Repository5 repository) {
        return open.contains(repository);
    }

    /** The repository selected on the page (or null), with no path in it. */
    @NotNull
    ChangeBatch getDefaultResolution() {
        return new ChangeBatch(getSelected(), null);
    }

    /** Selects the repositories on the page. */
    void showSelection(@NotNull Set repositories) {
        list.deselectAll();
        for (int i = 0; i < shown.size(); i++) {
            if (repositories.contains(shown.get(i))) {
                list.select(i);
            }
        }
    }

    void dispose() {
        if (resolver != null) {
            resolver.removeListener(openListener);
        }
    }

    @Nullable
    private Repository5 getSelected() {
        final int index = list.getSelectionIndex();
        return index >= 0 && index < shown.size() ? shown.get(index) : null;
    }
}
