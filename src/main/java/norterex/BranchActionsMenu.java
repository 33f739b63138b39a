package norterex;

import java.util.List;

import com.miratra.norterex.AppContext;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The menu of actions on a ref of a repository (AddToListAction, RemoveFromListAction, ApplyPatchAction,
 * ExecuteCommitsAction, CopyRevisionAction are its items): the services its actions run through.
 */
final class BranchActionsMenu {
    /** Adds refs to, or removes them from, a list of refs kept for a repository. */
    interface ListEditor {
        void add(@NotNull ConversationRef root, @NotNull List<BranchRef2> refs, @NotNull List<BranchRef2> list);

        void remove(@NotNull ConversationRef root, @NotNull List<BranchRef2> refs, @NotNull List<BranchRef2> list);
    }

    /** The list of refs an edit of a repository goes to. */
    interface ListSelector {
        @NotNull
        List<BranchRef2> forRoot(@NotNull ConversationRef root);
    }

    /** Applies a ref's commit, or a branch's own commits, to a repository. */
    interface PatchApplier {
        void apply(@NotNull CommitPatch patch, @NotNull ConversationRef root);

        void apply(@NotNull RefRange commits, @NotNull ConversationRef root);
    }

    /** The git client of the repository the menu is shown for (its user closes it). */
    interface RepositoryProvider {
        @NotNull
        Repository7 getRepository();
    }

    /** The window the menu is shown in. */
    interface MenuWindow {
        @NotNull
        Shell getShell();

        @NotNull
        DisposableTarget getTarget();

        @NotNull
        AppContext getApp();
    }

    /** Runs a ref's commits in a repository; {@code onDone} (if any) once they ran. */
    interface CommitExecutor {
        void execute(@NotNull BranchRef2 ref, @NotNull BranchStatus status, @NotNull ConversationRef root, @Nullable Runnable onDone);
    }

    @NotNull
    final ListEditor listEditor;
    @NotNull
    final ListSelector listSelector;
    @NotNull
    final PatchApplier patchApplier;
    @NotNull
    final CommitExecutor commitExecutor;
    @NotNull
    final RepositoryProvider repositoryProvider;
    @NotNull
    final MenuWindow context;
    /** The window a commit's changes are shown in (ShowDiffAction). */
    @NotNull
    final TabMode viewOptions;

    BranchActionsMenu(@NotNull ListEditor listEditor, @NotNull ListSelector listSelector, @NotNull PatchApplier patchApplier,
                      @NotNull CommitExecutor commitExecutor, @NotNull RepositoryProvider repositoryProvider, @NotNull MenuWindow context,
                      @NotNull TabMode viewOptions) {
        this.listEditor = listEditor;
        this.listSelector = listSelector;
        this.patchApplier = patchApplier;
        this.commitExecutor = commitExecutor;
        this.repositoryProvider = repositoryProvider;
        this.context = context;
        this.viewOptions = viewOptions;
    }
}
