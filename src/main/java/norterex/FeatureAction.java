/*
 * Base for actions that work on one selected branch accepted by a filter predicate, then ask the
 * user for a target. isApplicable gates the action. execute hands the branch and selection to
 * FeatureTargetChooser together with a callback, and the callback forwards the chosen target to
 * the subclass's performOperation. forwardToRemote is a helper for subclasses: it passes a single
 * remote on only when the pull and push remotes agree.
 */
package norterex;

import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class FeatureAction extends BranchSelectionAction {
    /**
     * Passed to the target chooser and used as the title of the error dialog in forwardToRemote.
     */
    @NotNull
    private final String operationId;
    @NotNull
    private final Predicate<BranchRef2> filter;

    protected FeatureAction(
            @NotNull final String operationId, @NotNull final Predicate<BranchRef2> filter, final ActionHost host, @NotNull final StateProvider stateProvider) {
        super(host, stateProvider);

        this.operationId = operationId;
        this.filter = filter;
    }

    /**
     * Needs a selected branch that the filter accepts; the other arguments are not consulted.
     */
    @Override
    protected final boolean isApplicable(
            @NotNull final BranchSelection baseSelection, @NotNull final ConversationRef conversationRef, @NotNull final RepoEvent selection) {
        return baseSelection.getBranch() != null && baseSelection.matches(this.filter);
    }

    @Override
    protected void execute(
            @NotNull final BranchSelection baseSelection, @NotNull final RepoEvent selection, @NotNull final ActionContext model) {
        // isApplicable has already required a branch, so this check is expected to pass.
        final BranchRef2 featureBranch = Check.notNull(baseSelection.getBranch());

        final Consumer<FeatureTarget> operation =
                target -> this.performOperation(featureBranch, target, selection, model);

        // The chooser receives the callback and decides whether and with which target
        // performOperation runs.
        FeatureTargetChooser.choose(
                this.operationId,
                baseSelection,
                selection.getRepository(),
                model,
                this.getDialogParent(),
                operation);
    }

    protected abstract void performOperation(
            @NotNull BranchRef2 featureBranch, @NotNull FeatureTarget target, @NotNull RepoEvent selection, @NotNull ActionContext model);

    /**
     * With no pair, the consumer gets null. It gets the pull remote only when the push remote has
     * the same name, ignoring case: pull "origin" and push "Origin" are accepted. Otherwise an
     * error dialog is shown and the consumer is never called.
     */
    protected final void forwardToRemote(final @Nullable RemotePair remoteAndBranch, @NotNull final Consumer target) {
        if (remoteAndBranch == null) {
            target.accept(null);
        } else {
            final Remote remote = remoteAndBranch.getPullRemote();
            if (remote.getName().equalsIgnoreCase(remoteAndBranch.getPushRemote().getName())) {
                target.accept(remote);
            } else {
                ErrorDialogs.showError(
                        "stdFeatureInPushRemoteProblem",
                        this.operationId,
                        "Can't proceed with 'pushDefault' being configured.",
                        this.operationId + " requires the same remote to Pull from and Push to.",
                        false,
                        this.getDialogParent(),
                        new DialogOption[0]);
            }
        }
    }
}
