package norterex;

import java.util.Map;
import java.util.WeakHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks out a branch or tag: a local branch directly; a remote branch or tag selected in the refs pane through the
 * window's CheckoutAction (its prompts); else a remote branch as the local branch that tracks it and a tag as a detached
 * HEAD. Git refuses over conflicting local changes; its message shows in the window's error dialog.
 */
final class RefActions {
    // one CheckoutAction a window (it follows the window's view state)
    private static final Map<StateProvider, CheckoutAction> CHECKOUTS = new WeakHashMap<>();

    private RefActions() {
    }

    static void run(@NotNull BranchRef2 ref, @NotNull ConversationRef repository, @Nullable RepoEvent event, @NotNull ActionEnvironment env,
                    @NotNull ErrorReporter dialogHost) {
        if (ref.equals(repository.getBranch())) {
            return;
        }
        final RefItem selected = event != null ? event.getRefs().getSelectedItem() : null;
        if (!ref.isLocalBranch() && selected != null && selected.getRef().equals(ref) && env.getOwner() instanceof StandardView view) {
            final CheckoutAction checkout = CHECKOUTS.computeIfAbsent(view.historyPanel,
                    state -> new CheckoutAction(BranchActions.HOST_OPENER, env.getSettings(), state));
            if (checkout.isEnabled()) {
                checkout.execute();
                return;
            }
        }
        final String[] arguments = ref.isLocalBranch() ? new String[]{"checkout", ref.getShortName()}
                : ref.isRemoteBranch() ? new String[]{"checkout", "--track", ref.getShortName()}
                : new String[]{"checkout", "--detach", ref.getName()};
        new RefCommandTask(repository, env, arguments).submit(CheckoutTexts.getLabel());
    }
}
