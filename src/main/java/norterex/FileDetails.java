package norterex;

import java.util.List;
import java.util.function.Supplier;

import com.miratra.norterex.ActionIds;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The working-tree changes pane (wtChanges): the changes of the file selected in the working-tree files pane. */
public final class FileDetails {
    private static final Event2[][] MENU = {
            {ActionIds.stage, ActionIds.unstage, ActionIds.discard},
    };

    private final Supplier<ConversationRef> repository;
    private final DiffText text;
    private final DateFormatProvider dates;
    // the file the pane shows the changes of, null while none
    @Nullable
    private WorkingTreeFile shown;

    public FileDetails(@NotNull RepoService repoService, @NotNull Supplier<ConversationRef> repository, @NotNull TaskQueue queue,
                       @NotNull DisposableTarget target, @NotNull Composite parent) {
        this.repository = repository;
        this.text = new DiffText(parent, repoService, queue, target);
        this.dates = repoService.getDateFormatProvider();
    }

    @NotNull
    public Control getControl() {
        return text.getControl();
    }

    /** The context menu offers the window's actions on the working-tree selection, whose file this pane shows. */
    public void setContextMenu(@NotNull MenuContext context) {
        text.setContextMenu(context, MENU);
    }

    /**
     * Shows the changes of the one selected file in the changes view: those not staged yet (the index against the
     * working tree; all lines of an untracked file), else the staged ones (HEAD against the index).
     */
    public void setWorkingTreeState(@NotNull FileViewState state) {
        Cleanup.assertEdt();
        final List<WorkingTreeFile> selected = state.getSelected();
        final ConversationRef repo = repository.get();
        shown = repo != null && selected.size() == 1 ? selected.get(0) : null;
        if (repo == null || selected.isEmpty()) {
            text.showMessage("");
        } else if (selected.size() > 1) {
            text.showMessage(selected.size() + " files selected");
        } else {
            final WorkingTreeFile file = selected.get(0);
            text.showFile(repo, file.getPath().toString(), client -> source(client, file));
        }
    }

    @Nullable
    ConversationRef getRepository() {
        return repository.get();
    }

    /** The shown change's old and new version as the pane compares them (Show Changes); null while no one file is shown. */
    @Nullable
    List<CompareTools.Side> getShownSides() {
        final WorkingTreeFile file = shown;
        if (file == null) {
            return null;
        }
        final boolean staged = file.isStaged() && !file.isUnstaged();
        final RelativePath old = staged && file.getOrigin() != null ? file.getOrigin().getPath() : file.getPath();
        return List.of(new CompareTools.Side(staged ? "HEAD" : ":", old), new CompareTools.Side(staged ? ":" : null, file.getPath()));
    }

    @NotNull
    private ChangeSource source(@NotNull Repository7 client, @NotNull WorkingTreeFile file) {
        final ObjectReader reader = client.getConfig()::getWorkTree;
        final boolean staged = file.isStaged() && !file.isUnstaged();
        // a staged rename is compared with the path it came from in HEAD
        final RelativePath origin = staged && file.getOrigin() != null ? file.getOrigin().getPath() : null;
        final ChangeEntry entry = new ChangeEntry(reader, file, file.getPath(), origin, Revision.WORKING, null,
                                                  staged ? StageState.index : StageState.workingTree, false);
        return new WorkingTreeSource(entry, reader, dates.getContext().getDateFormat(), null);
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
