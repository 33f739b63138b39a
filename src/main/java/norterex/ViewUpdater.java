package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The graph changes pane (graphChanges): the changes of the file selected in the commit-files pane, in the commit
 * (against its first parent) or between the two selected commits the files pane shows.
 */
public final class ViewUpdater {
    private final DiffText text;
    private final DateFormatProvider dates;
    private @Nullable ConversationRef repository;
    private @Nullable Commitish start;
    private @Nullable Commitish end;
    private @NotNull FilesSelection selection = new FilesSelection(List.of(), false);

    public ViewUpdater(@NotNull RepoService repoService, @NotNull TaskQueue queue, @NotNull DisposableTarget target,
                       @NotNull Composite parent) {
        this.text = new DiffText(parent, repoService, queue, target);
        this.dates = repoService.getDateFormatProvider();
    }

    @NotNull
    public Control getControl() {
        return text.getControl();
    }

    /** The commits the commit-files pane shows (as its setCommits gets them); all null when it shows none. */
    public void setCommits(@Nullable ConversationRef repository, @Nullable Commitish start, @Nullable Commitish end) {
        Cleanup.assertEdt();
        this.repository = repository;
        this.start = start;
        this.end = end;
        update();
    }

    public void setFilesSelection(@NotNull FilesSelection selection) {
        Cleanup.assertEdt();
        this.selection = selection;
        update();
    }

    private void update() {
        final List<CommitFile> selected = selection.getSelected();
        final ConversationRef repo = repository;
        final Commitish target = start;
        final Commitish source = end;
        if (repo == null || target == null || selected.isEmpty()) {
            text.showMessage("");
        } else if (selected.size() > 1) {
            text.showMessage(selected.size() + " files selected");
        } else {
            final CommitFile file = selected.get(0);
            text.showFile(repo, file.getPath().toString(), client -> new HistoryRowModel(row(client, file, target, source), dates));
        }
    }

    /**
     * The file's row as the changes model reads it: the file in the first commit, compared with the second commit,
     * else with the first commit's only parent; a merge or root commit row falls back to its first parent or to none.
     */
    @NotNull
    private static HistoryRow row(@NotNull Repository7 client, @NotNull CommitFile file, @NotNull Commitish target,
                                  @Nullable Commitish source) throws RepositoryException {
        final Config2 config = client.getConfig();
        final CommitId commit = config.requireRevision(target);
        final PathSource origin = file.getOrigin() != null ? new PathSource(file.getOrigin().getPath()) : null;
        final ObjectReader reader = config::getWorkTree;
        if (source != null) {
            return new FileRow(reader, file.getPath(), new CommitSlot(new CommitHandle(commit), new CommitHandle(config.requireRevision(source))), origin);
        }
        final List<CommitId> parents = config.getCommitInfo(commit).getParents();
        if (parents.size() == 1) {
            return new FileRow(reader, file.getPath(), new CommitSlot(new CommitHandle(commit), new CommitHandle(parents.get(0))), origin);
        }
        return new MergeRow(reader, file.getPath(), new CommitSlot(new CommitHandle(commit), null), origin, parents);
    }

    private record FileRow(@NotNull ObjectReader getReader, @NotNull RelativePath getPath, @NotNull CommitSlot getCommitSlot,
                           @Nullable PathSource getPathSource) implements HistoryRow {
    }

    private record MergeRow(@NotNull ObjectReader getReader, @NotNull RelativePath getPath, @NotNull CommitSlot getCommitSlot,
                            @Nullable PathSource getPathSource, @NotNull List getParents) implements MergeNode {
    }

    /** The shown file's old and new version (Show Changes); null while no one file is shown. */
    @Nullable
    List<CompareTools.Side> getShownSides() {
        final Commitish target = start;
        if (repository == null || target == null || selection.getSelected().size() != 1) {
            return null;
        }
        final CommitFile file = selection.getSelected().get(0);
        final RelativePath old = file.getOrigin() != null ? file.getOrigin().getPath() : file.getPath();
        return List.of(new CompareTools.Side(end != null ? end.getName() : target.getName() + "^", old), new CompareTools.Side(target.getName(), file.getPath()));
    }

    /** Shows the shown file in its commit against the working-tree file (Compare with Working Tree in the built-in view). */
    void compareWithWorkingTree() {
        final Commitish target = Check.notNull(start);
        final CommitFile file = selection.getSelected().get(0);
        text.showFile(Check.notNull(repository), file.getPath().toString(), client -> {
            final ObjectReader reader = client.getConfig()::getWorkTree;
            final CommitRevision commit = new CommitRevision(client.getConfig().requireRevision(target));
            return new WorkingTreeSource(new ChangeEntry(reader, file, file.getPath(), null, commit, commit, StageState.workingTree, false),
                                         reader, dates.getContext().getDateFormat(), null);
        });
    }

    @Nullable
    ConversationRef getRepository() {
        return repository;
    }

    /** The pane's actions: its change steps (Previous/Next Change). */
    @NotNull
    public List<Action2> getActions() {
        return text.getActions();
    }

    /** The line (1-based) the changes view's caret is on while it shows the file the key names, else null. */
    @Nullable
    public Integer findLine(@NotNull TreeKey key) {
        return text.findLine(key);
    }

    public void dispose() {
        text.dispose();
    }
}
