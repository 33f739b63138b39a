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
    private @Nullable ConversationRef repository;
    private @Nullable Commitish start;
    private @Nullable Commitish end;
    private @NotNull FilesSelection selection = new FilesSelection(List.of(), false);

    public ViewUpdater(@NotNull RepoService repoService, @NotNull TaskQueue queue, @NotNull DisposableTarget target,
                       @NotNull Composite parent) {
        this.text = new DiffText(parent, repoService, queue, target);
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
            final List<String> arguments = new ArrayList<>(source != null
                    ? List.of("diff", "-M", source.getName(), target.getName())
                    : List.of("show", "--format=", "-M", "--diff-merges=first-parent", target.getName()));
            arguments.add("--");
            arguments.add(file.getPath().toString());
            if (file.getOrigin() != null) {
                arguments.add(file.getOrigin().getPath().toString());
            }
            text.showChanges(repo, file.getPath().toString(),
                    client -> client.run(CommandOutput.NULL, CancelToken.NONE, arguments.toArray(String[]::new)));
        }
    }

    public void dispose() {
        text.dispose();
    }
}
