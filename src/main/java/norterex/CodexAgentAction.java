/*
 * Provides an agent action that opens the Codex web page for the branch selected in a refs event.
 * The action is visible whenever the conversation has Codex links, and enabled only when the
 * selected ref also resolves to a branch. run reads the same values again and passes them to
 * openCodex, which builds the URI from the conversation's links and opens it. A selected HEAD ref
 * is replaced by its tracking ref before the branch test, so a checked-out branch can be sent
 * through its tracking branch.
 */
package norterex;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CodexAgentAction extends AgentActionBase
{
    public static boolean hasEnvironment( @Nullable final ConversationRef conversation )
    {
        return conversation != null && conversation.getCodexLinks() != null;
    }

    public static boolean canSend( @Nullable final BranchRef2 branchRef, @Nullable final BranchRef2 trackingRef, @Nullable final ConversationRef conversation )
    {
        // This repeats the hasEnvironment test and adds a resolvable branch, so passing it
        // guarantees that both values openCodex checks are non-null.
        return conversation != null && conversation.getCodexLinks() != null && branchRef != null && resolveBranch( branchRef, trackingRef ) != null;
    }

    public static void openCodex( @NotNull final BranchRef2 branchRef, @Nullable final BranchRef2 trackingRef, @NotNull final ConversationRef conversation )
    {
        // Callers are expected to have passed canSend first; both Check.check calls here test
        // values that canSend already required to be non-null.
        BranchRef2 resolvedBranch = Check.check( resolveBranch( branchRef, trackingRef ) );
        UrlOpener.open( Check.check( conversation.getCodexLinks() ).buildUri( resolvedBranch ).toString() );
    }

    public CodexAgentAction( @NotNull final ActionContext repository, @NotNull final AppContext settings )
    {
        super( repository, settings );
    }

    @Override
    public boolean isEnabled( @NotNull final ActionContext context )
    {
        // The event is required here, but the selection may be null, which simply disables the
        // action.
        RefItem selectedItem = Check.notNull( context.getEvent() ).getRefs().getSelectedItem();
        return selectedItem != null && canSend( selectedItem.getRef(), selectedItem.getTrackingRef(), context.getConversation() );
    }

    @Override
    public boolean isVisibleFor( @NotNull final ActionContext context )
    {
        return hasEnvironment( context.getConversation() );
    }

    @Override
    public void run( @NotNull final ActionContext context )
    {
        ConversationRef conversation = Check.check( context.getConversation() );
        RefItem selectedItem = Check.check( Check.notNull( context.getEvent() ).getRefs().getSelectedItem() );
        openCodex( selectedItem.getRef(), selectedItem.getTrackingRef(), conversation );
    }

    @Nullable
    private static BranchRef2 resolveBranch( @NotNull final BranchRef2 branchRef, @Nullable final BranchRef2 trackingRef )
    {
        // For HEAD the tracking ref stands in. HEAD with a tracking branch yields that branch
        // normalized, HEAD with no tracking ref yields null, and a non-branch ref such as a tag
        // also yields null.
        BranchRef2 localBranchRef = branchRef.isHead() ? trackingRef : branchRef;
        return (localBranchRef != null && localBranchRef.isBranch()) ? BranchRef2.normalize( localBranchRef ) : null;
    }
}
