/*
 * Checks out a selected remote branch or tag. A remote branch goes through CheckoutPrompts, which
 * gets a callback that opens the conversation with chosen options and a runnable that submits a
 * CheckoutTask. A tag is checked out by its commit id. That either starts a CheckoutSession over
 * the commit's branches and remotes, or, when a stored remote override exists and
 * promptEnabledProp is true, submits a CheckoutSelectionTask built from the parsed override.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.norterex.AppContext;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CheckoutAction extends CheckoutBase {
	static final Logger checkoutFeature = LoggerFactory.getLogger("norterex.std.checkout");
	private static final BooleanProp promptEnabledProp = new PromptEnabledProperty();
	static final BooleanProp lastPromptProp = new LastPromptProperty();
	private final @NotNull RepoOpener opener;
	private final AppContext environment;

	public static void checkoutRef(final BranchRef2 ref, final ConversationRef conversation, final @NotNull RepoOpener opener, final @NotNull ActionEnvironment env, final AppContext settings, final ErrorReporter context) {
		CheckoutPrompts.promptAndRun(ref, conversation.getPath(), env.getTasks(), settings.getPreferences(), options -> opener.open(conversation, options), context, () -> {
			final CheckoutTask task = new CheckoutTask(conversation, ref, env.getOwner(), settings, settings.getConfig().getGitSettings(), null, context);
			env.getTasks().submit(task, new TaskLabel("Checkout"));
		});
	}

	public static void checkoutCommit(final @NotNull CommitId commitId, final @NotNull ConversationRef conversation, final @NotNull RepoOpener opener, final @NotNull ActionEnvironment env, final @NotNull AppContext settings, final @NotNull ErrorReporter context) {
		final BranchCatalog branchIndex = BranchCatalog.forConversation(conversation);
		// An absent property goes through Strings.orEmpty, so the check below tests only the
		// length of the override value.
		final String remoteOrigin = Strings.orEmpty(Check.notNull(conversation.getStoredProps()).get(PropertyKeys.REMOTE_OVERRIDE));
		// The session path is taken when the override is empty or promptEnabledProp is false; an
		// empty override always lands here, whatever the property holds.
		if (remoteOrigin.length() <= 0 || !promptEnabledProp.getValue()) {
			final Set<String> remotes = new HashSet<>();
			// Remote names are gathered into a set, so a name reported twice counts once for the
			// session.
			for (final Remote remote : conversation.getRemotes().getAll()) {
				remotes.add(remote.getName());
			}
			final List<BranchInfo> branches = CommitTargets.collect(commitId, conversation);
			final CheckoutSession session = new CheckoutSession(commitId, branches, branchIndex, remoteOrigin, remotes, context);
			session.start(new CheckoutListener(session, conversation, opener, env, settings, context, remoteOrigin, commitId));
		} else if (commitId.equals(conversation.getHeadCommit())) {
			return;
		} else {
			// The stored override text is parsed into the selection that the submitted task checks
			// out.
			checkoutSelection(CheckoutSelection.parse(remoteOrigin), commitId, conversation, env, settings, context);
		}
	}

	public CheckoutAction(final @NotNull RepoOpener opener, final AppContext environment, final StateProvider stateProvider) {
		super(stateProvider);

		this.opener = opener;
		this.environment = environment;
		// Calls super.setLabel directly because the override below does not store a label; it only
		// asserts that the label matches the formatted current one.
		super.setLabel("Check Out");
	}

	@Override
	public void setLabel(final @Nullable String label) {
		// Any later attempt to change the label to a different text fails this check.
		Check.isTrue(DisplayHelper.format(getLabel()).equals(label));
	}

	@Override
	protected boolean isEnabled(final @NotNull ActionContext ctx, final @Nullable ActionEnvironment env) {
		final SelectionState selection = ctx.getSelection();
		// Enabled only for a selection that is available, not current and not busy.
		return selection.isAvailable() && !selection.isCurrent() && !selection.isBusy();
	}

	@Override
	protected boolean isVisible(final @NotNull ActionContext ctx, final @NotNull ActionEnvironment env) {
		final ConversationRef conversation = ctx.getConversation();
		if (conversation.getKind() != ConversationKind.BRANCH) {
			return false;
		}

		final RefItem item = ctx.getSelection().getSecondaryItem();
		if (item == null) {
			return false;
		}

		final BranchRef2 ref = item.getRef();
		// Because && binds tighter than ||, a tag is always visible, while a remote branch is
		// visible only when it differs from the conversation's branch.
		return ref.isTag() || ref.isRemoteBranch() && !Objects.equals(conversation.getBranch(), ref);
	}

	@Override
	protected void perform(final @NotNull ActionContext ctx, final @NotNull ActionEnvironment env) {
		// The secondary item is asserted non-null, which holds when isVisible passed, since
		// isVisible returns false for a null item.
		final RefItem item = Check.notNull(ctx.getSelection().getSecondaryItem());
		final AppContext settings = env.getSettings();
		final BranchRef2 branchRef = item.getRef();
		final ConversationRef conversation = ctx.getConversation();
		if (branchRef.isRemoteBranch()) {
			checkoutRef(branchRef, conversation, this.opener, env, settings, getDialogHost());
		} else {
			Check.isTrue(branchRef.isTag());
			// Tags are checked out by the item's commit id; this path uses the AppContext given at
			// construction, while the remote-branch path uses env.getSettings().
			checkoutCommit(Check.notNull(item.getCommitId()), ctx.getConversation(), this.opener, env, this.environment, getDialogHost());
		}
	}

	/**
	 * Submits the selection task to the environment's task queue under the same "Checkout" label
	 * that checkoutRef uses.
	 */
	private static void checkoutSelection(final CheckoutSelection selection, final CommitId commitId, final ConversationRef conversation, final ActionEnvironment env, final AppContext settings, final ErrorReporter context) {
		final CheckoutSelectionTask task = new CheckoutSelectionTask(conversation, commitId, selection, env.getOwner(), settings, settings.getConfig().getGitSettings(), context);
		env.getTasks().submit(task, new TaskLabel("Checkout"));
	}
}
