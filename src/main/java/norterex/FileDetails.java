package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import com.miratra.norterex.ActionIds;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** The working-tree changes pane (wtChanges): the changes of the file selected in the working-tree files pane. */
public final class FileDetails {
    private static final Event2[][] MENU = {
            {ActionIds.stage, ActionIds.unstage, ActionIds.discard},
    };

    private final Supplier<ConversationRef> repository;
    private final DiffText text;

    public FileDetails(@NotNull RepoService repoService, @NotNull Supplier<ConversationRef> repository, @NotNull TaskQueue queue,
                       @NotNull DisposableTarget target, @NotNull Composite parent) {
        this.repository = repository;
        this.text = new DiffText(parent, repoService, queue, target);
    }

    @NotNull
    public Control getControl() {
        return text.getControl();
    }

    /** The context menu offers the window's actions on the working-tree selection, whose file this pane shows. */
    public void setContextMenu(@NotNull MenuContext context) {
        text.setContextMenu(context, MENU);
    }

    /** Shows the changes of the one selected file (staged ones first, then those not staged). */
    public void setWorkingTreeState(@NotNull FileViewState state) {
        Cleanup.assertEdt();
        final List<WorkingTreeFile> selected = state.getSelected();
        final ConversationRef repo = repository.get();
        if (repo == null || selected.isEmpty()) {
            text.showMessage("");
        } else if (selected.size() > 1) {
            text.showMessage(selected.size() + " files selected");
        } else {
            final WorkingTreeFile file = selected.get(0);
            text.showChanges(repo, file.getPath().toString(), client -> readChanges(client, repo, file));
        }
    }

    @NotNull
    private static String readChanges(@NotNull Repository7 client, @NotNull ConversationRef repo, @NotNull WorkingTreeFile file)
            throws RepositoryException {
        final String path = file.getPath().toString();
        if (file.isUntracked() || file.isIgnored()) {
            return readNewFile(RelativePath.resolveIn(repo.getPath(), file.getPath()), path);
        }
        final StringBuilder diff = new StringBuilder();
        if (file.isStaged()) {
            diff.append(client.run(CommandOutput.NULL, CancelToken.NONE, "diff", "--cached", "--", path));
        }
        if (file.isUnstaged() || file.isConflicted()) {
            diff.append(client.run(CommandOutput.NULL, CancelToken.NONE, "diff", "--", path));
        }
        return diff.toString();
    }

    /** A file git doesn't track yet: all its lines are added. */
    @NotNull
    private static String readNewFile(@NotNull Path file, @NotNull String path) throws RepositoryException {
        final String content;
        try {
            if (!Files.isRegularFile(file)) {
                return "";
            }
            content = Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
        final StringBuilder diff = new StringBuilder("new file " + path + "\n");
        content.lines().forEach(line -> diff.append('+').append(line).append('\n'));
        return diff.toString();
    }

    public void dispose() {
        text.dispose();
    }
}
