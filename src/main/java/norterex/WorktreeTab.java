package norterex;

import com.miratra.norterex.AppContext;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The working-tree window: the local changes of the selected repository, as the standard window's working-tree view
 * shows them: the sidebar (repository, branch, which kinds of files are listed), the files pane and the changes of the
 * selected file. A scan follows every change of the work tree the file monitor sees. Above the files, the Files tab
 * (FilesTab): its View drop-down toggles what the files pane lists, its lines name the work tree and count the files.
 */
public final class WorktreeTab extends Tab implements TabHost {
    private final Set<Repository5> repositories = new LinkedHashSet<>();
    private RefreshQueue queue;
    private WorkTreeMonitor monitor;
    private WorkingTreeModel model;
    private TreeListener treeListener;
    private FilePanel files;
    private InfoPanel info;
    private FileDetails details;
    private FilesTab filesTab;
    private WorkingTreeFilter filter;
    @Nullable
    private Repository5 shown;
    @Nullable
    private ConversationRef repository;

    public WorktreeTab(@NotNull AppContext app) {
        super(app, "wt", TabMode.wt);
        init();
        setTitle("");
    }

    @NotNull
    @Override
    protected Control createContent(@NotNull Composite parent) {
        final ErrorReporter reporter = getErrorReporter();
        final RepoService repoService = new RepoService(app, reporter);
        final ControlTarget target = new ControlTarget(this, reporter);
        queue = new RefreshQueue(app.getExecutor());
        model = new WorkingTreeModel();
        treeListener = new TreeListener(model, queue, repoService, app.getWorkingTreeSettings(), target);
        monitor = new WorkTreeMonitor(app.getWorktreeManager().getFileMonitor(), app.getExecutor());
        monitor.addListener(() -> {
            if (!isDisposed()) {
                treeListener.scan(repository);
            }
        });

        final SashForm sash = new SashForm(parent, SWT.HORIZONTAL);
        filter = new WorkingTreeFilter(app.getWorkingTreeSettings(), app.getConfigStore());
        final SashForm main = new SashForm(sash, SWT.VERTICAL);
        final Composite filesArea = WidgetSetup.createComposite(main);
        final org.eclipse.swt.layout.GridLayout areaLayout = new org.eclipse.swt.layout.GridLayout(1, false);
        areaLayout.marginWidth = 0;
        areaLayout.marginHeight = 0;
        filesArea.setLayout(areaLayout);
        final Composite filesPlace = WidgetSetup.createComposite(filesArea);
        filesPlace.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.FILL, true, true));
        final Composite changesPlace = WidgetSetup.createComposite(main);
        changesPlace.setLayout(new org.eclipse.swt.layout.FillLayout());
        files = new FilePanel(new RepoLayoutFactory().createLayout(filesPlace), app.getFileFilterSettings(), filter, new WtSelection());
        files.setModel(model);
        info = new InfoPanel(sash, filter, (changed, kind, enabled) -> {
            files.applyFilter(changed, kind, enabled);
            if (kind.isScanned() && enabled) {
                treeListener.scan(repository);
            }
            showFiles();
        });
        final RepositoryView shownRepository = () -> repository;
        filesTab = new FilesTab(new FileProvider(files), model, () -> shownRepository, model::isScanning, this, ImageRegistry.getInstance());
        final Control filesTabControl = filesTab.createControl(filesArea);
        filesTabControl.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.BEGINNING, true, false));
        filesTabControl.moveAbove(filesPlace);
        final RepoSettings settings = new RepoSettings();
        for (Action2 toggle : WorkingTreeViewActions.create(app, info, () -> {
            files.refresh();
            showFiles();
        })) {
            settings.addToggle(toggle);
        }
        filesTab.setSettings(settings);
        files.addSelectionListener(this::showFiles);
        details = new FileDetails(repoService, () -> repository, queue, target, changesPlace);
        files.addSelectionListener(() -> details.setWorkingTreeState(files.getState()));
        // the sidebar first, as in the standard window
        info.getControl().moveAbove(main);
        sash.setWeights(1, 4);
        main.setWeights(1, 1);
        return sash;
    }

    /** The Files tab's lines: the work tree and its listed files by state. */
    private void showFiles() {
        if (isDisposed() || repository == null) {
            return;
        }
        final Set<WorkingTreeFile> listed = new LinkedHashSet<>();
        for (WorkingTreeFile file : filter.getRows(model.getFiles())) {
            if (filter.accepts(file)) {
                listed.add(file);
            }
        }
        filesTab.showCommitFiles(repository, Set.of(new RefFileSet(repository.getId(), listed)));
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
        final Repository5 toShow = active != null ? active : (Repository5) Joiner.firstOrNull(repositories);
        // a window that shows no repository yet shows the first one added
        if (toShow != null && (select || shown == null)) {
            setTitle(toShow.getName());
            show(toShow);
        }
        if (activate) {
            activate();
        }
    }

    /** Reads the repository off the UI thread, then lists its work tree and watches it. */
    private void show(@NotNull Repository5 repo) {
        if (repo.equals(shown)) {
            return;
        }
        shown = repo;
        app.getExecutor().execute(() -> {
            final ConversationRef ref = ConversationRef.rootFor(repo.getPath(), FileSystemAccess.create(null, null), OpenMode2.DEFAULT);
            Cleanup.asyncExec(() -> {
                if (isDisposed() || !repo.equals(shown)) {
                    return;
                }
                repository = ref;
                info.setHead(ref);
                treeListener.scan(ref);
                monitor.watch(ref.getPath());
            });
        });
    }

    /** The window opens with the focus in its Files tab's files. */
    @Override
    protected void onShellOpen(@NotNull org.eclipse.swt.widgets.Shell shell) {
        filesTab.setFocus();
    }

    @Override
    protected void onDispose() {
        monitor.dispose();
        queue.cancel();
    }
}
