package norterex;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks out a remote branch as a task of its repository: the local branch that tracks it if there is one, else a new
 * local branch (the given name, else the remote branch's) that tracks it. Git refuses over conflicting local changes; its
 * message shows in the window's error dialog. The window's tab reads the repository again afterwards.
 */
class CheckoutTask extends RepositoryTask {
    @NotNull
    final ConversationRef conversation;
    @Nullable
    private final BranchRef2 ref;
    @NotNull
    private final AbstractWindow owner;
    @NotNull
    private final AppContext settings;
    @NotNull
    private final GitSettings git;
    @Nullable
    private final String localName;
    @NotNull
    private final ErrorReporter context;

    CheckoutTask(@NotNull ConversationRef conversation, @Nullable BranchRef2 ref, @NotNull AbstractWindow owner, @NotNull AppContext settings,
                 @NotNull GitSettings git, @Nullable String localName, @NotNull ErrorReporter context) {
        super(conversation);
        this.conversation = conversation;
        this.ref = ref;
        this.owner = owner;
        this.settings = settings;
        this.git = git;
        this.localName = localName;
        this.context = context;
    }

    /** Runs the task in the background after the repository's other tasks. */
    void submit(@NotNull TaskLabel label) {
        new GitContext(settings, git.getExecutableOrDefault(), conversation, context).getTaskRunner().run(this, label);
    }

    /** The arguments of the git command that checks the ref out. */
    @NotNull
    protected String[] getArguments() {
        return trackingArguments(Check.notNull(ref), localName);
    }

    @NotNull
    final String[] trackingArguments(@NotNull BranchRef2 remoteBranch, @Nullable String name) {
        final BranchRef2 tracking = BranchCatalog.forConversation(conversation).findTracking(remoteBranch);
        if (tracking != null && name == null) {
            return new String[]{"checkout", tracking.getShortName()};
        }
        return new String[]{"checkout", "-b", name != null ? name : remoteBranch.getBaseName(), "--track", remoteBranch.getShortName()};
    }

    @Nullable
    @Override
    protected EdtTask execute(@NotNull TreeKey root, @NotNull Repository7 repository, @NotNull ExecutionScope scope,
                              @NotNull ProgressMonitor trace, @NotNull Action3 progress, @NotNull CancelToken cancel) throws RepositoryException {
        try {
            repository.run(scope.getOutput(), cancel, getArguments());
        } finally {
            Cleanup.asyncExec(() -> {
                if (owner instanceof StandardView view && view.historyPanel != null && view.historyPanel.getShown() instanceof RepoControls controls
                    && !controls.disposed) {
                    controls.refreshSilently();
                }
            }, context);
        }
        return null;
    }
}
