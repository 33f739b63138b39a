/*
 * Closeable Files tab for a working tree's files. createHeader has the FileProvider build a panel
 * editor; createContent lays out a toolbar, a ref table view and a status view, and hands a new
 * FileStatusModel to the provider. Later calls depend on these widgets, so the header and content
 * must be created before showCommitFiles or setSettings runs. showCommitFiles picks the file list
 * for one ref, and setSettings fills the panel editor's menu with view toggles.
 */
package norterex;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import com.miratra.norterex.ActionIds;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class FilesTab extends ViewTab
{
    private final FileProvider fileProvider;
    private final WorkingTreeModel fileModel;
    private final RepoContext repoContext;
    private final CacheSource cacheSource;
    private final ImageRegistry iconCache;
    private RefTableView tableView;
    private StatusView statusView;
    private PanelEditor panelEditor;
    private RepoSettings repoSettings;
    private FileStatusModel fileStatusModel;
    /**
     * Created in the constructor, so its id is available to getSecondaryControls before any widget
     * exists.
     */
    private final RowModel rowModel;
    
    public FilesTab(final FileProvider fileProvider, final WorkingTreeModel fileModel, final RepoContext repoContext, final CacheSource cacheSource, final TabHost tabHost, final ImageRegistry iconCache) {
        super("files", "Files", tabHost);
        this.rowModel = RowModel.create();
        this.fileProvider = fileProvider;
        this.fileModel = fileModel;
        this.repoContext = repoContext;
        this.cacheSource = cacheSource;
        this.iconCache = iconCache;
    }
    
    @Override
    protected Control createHeader(@NotNull final Composite composite) {
        final Composite panel = WidgetSetup.createComposite(composite);
        this.panelEditor = this.fileProvider.createEditor(this.rowModel, panel);
        return panel;
    }
    
    @Override
    public boolean isCloseable() {
        return true;
    }
    
    @NotNull
    @Override
    protected Control createContent(@NotNull final Composite composite) {
        final ContentLayout layout = new ContentLayout(composite, () -> this.fileProvider.getActions());
        final ToolbarModel toolbar = ToolbarModel.of(layout.getToolbarArea());
        this.tableView = (RefTableView)layout.add(new RefTableView());
        this.statusView = (StatusView)layout.add(new StatusView());
        // Built only here, so getFileStatusModel returns null until createContent has run.
        this.fileStatusModel = new FileStatusModel(this.fileModel, this.iconCache, this.cacheSource, this.repoContext.getRepository(), toolbar.getItems());
        this.fileProvider.setStatusModel(this.fileStatusModel);
        return layout.build(toolbar, true);
    }
    
    @Override
    protected Set getPrimaryControls() {
        return this.fileProvider.getFiles();
    }
    
    @Override
    protected Set getSecondaryControls() {
        return Collections.singleton(this.rowModel.getId());
    }
    
    public void showCommitFiles(@Nullable final ConversationRef ref, @NotNull final Set set) {
        this.tableView.setRef(ref);
        // Keeps only the RefFileSet entries whose ref id equals the ref's id; a null ref keeps
        // none.
        final Set matching = (Set)set.stream().filter(entry -> ref != null && ((RefFileSet)entry).getRefId().equals(ref.getId())).collect(Collectors.toSet());
        Set files;
        // Only a single match is shown; no match or several matches show an empty list, for
        // example a null ref or two sets with the same ref id.
        if (matching.size() == 1) {
            files = ((RefFileSet)matching.iterator().next()).getFiles();
        }
        else {
            files = Set.of();
        }
        this.statusView.setFiles(files);
    }
    
    public void setSettings(@NotNull final RepoSettings settings) {
        this.repoSettings = settings;
        // tableView is assigned in createContent, so calling this before the content exists throws
        // a NullPointerException.
        this.tableView.setSettings(this.repoSettings);
        this.updateColumns();
    }
    
    public FileStatusModel getFileStatusModel() {
        return this.fileStatusModel;
    }
    
    private void updateColumns() {
        // Without settings there are no toggles to add.
        if (this.repoSettings == null) {
            return;
        }
        // Fills the header editor's menu with toggles from the settings, separated into groups.
        this.panelEditor.fill((ToolbarContributor) menu -> {
            menu.add(this.repoSettings.getToggle(ActionIds.viewSeparateWtAndIndex));
            menu.addSeparator(false);
            menu.add(this.repoSettings.getToggle(ActionIds.viewRecursive));
            menu.addSeparator(false);
            menu.add(this.repoSettings.getToggle(ActionIds.viewUnchanged));
            menu.add(this.repoSettings.getToggle(ActionIds.viewUnversioned));
            menu.add(this.repoSettings.getToggle(ActionIds.viewIgnored));
            menu.add(this.repoSettings.getToggle(ActionIds.viewUnchangedAssumed));
            menu.add(this.repoSettings.getToggle(ActionIds.viewSkipped));
            menu.add(this.repoSettings.getToggle(ActionIds.viewRenameSource));
            menu.add(this.repoSettings.getToggle(ActionIds.viewFromSubmodules));
            menu.addAction((Action)null);
        });
    }
}
