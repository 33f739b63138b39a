package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * What a standard window's selection actions run on: the files selected in the shown tab's working-tree files pane
 * (while Local Files is shown) or commit-files pane (the other views), and the tab's repository while no file is selected.
 * {@link #getSelection()} is the shown pane's selected files, {@link #getEntryList()} the commit-files pane's alone.
 */
public final class Commit implements SelectionContext, Item<Commit> {
    @NotNull
    private final StateProvider stateProvider;

    public Commit(@NotNull StateProvider stateProvider) {
        this.stateProvider = stateProvider;
    }

    @NotNull
    public EntrySelection getSelection() {
        if (stateProvider.getMode() != ViewType.wt) {
            // the commit-files pane's selected files
            return new EntrySelection(getEntryList().getEntries().stream().map(entry -> new SelectedEntry(entry.getTreeKey())).toList());
        }
        final ViewState state = stateProvider.getViewState();
        if (state.event == null || state.details == null) {
            return new EntrySelection(List.of());
        }
        final ConversationRef repository = state.event.getRepository();
        return new EntrySelection(state.details.getSelected().stream()
                                          .map(file -> new SelectedEntry(new TreeNode2(repository, file.getPath()))).toList());
    }

    @NotNull
    public EntryList getEntryList() {
        final RepoEvent event = stateProvider.getEvent();
        if (event == null || stateProvider.getMode() == ViewType.wt) {
            return new EntryList(List.of());
        }
        return new EntryList(event.getFiles().getSelected().stream()
                                     .map(file -> new ListEntry(new TreeNode2(event.getRepository(), file.getPath()))).toList());
    }

    @NotNull
    public FileSet getFileSet() {
        final RepoEvent event = stateProvider.getEvent();
        if (event == null || getSelection().hasEntries() || !getEntryList().getEntries().isEmpty()) {
            return new FileSet(List.of());
        }
        return new FileSet(List.of(new RepositoryEntry(event.getRepository().getPath())));
    }

    @Override
    public void addChangeListener(@NotNull Runnable listener) {
        stateProvider.addListener(listener::run);
    }
}
