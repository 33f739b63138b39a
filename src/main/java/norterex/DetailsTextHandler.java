/*
 * Handles tree nodes that have both a conversation and a commit by storing the commit message
 * under that conversation in the text store. The message first goes through
 * SquashSupport.ensurePrefix and then has space, tab, CR and LF characters stripped. When built
 * with an editor, it also asks the commit graph controller for a reveal request and shows it in
 * the details view.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class DetailsTextHandler extends HandlerBase {
    private final Revealer target;
    private final CommitGraphController treeSource;
    private final CommitMessageStore textStore;
    private final StatusBar statusBar;
    private final boolean withEditor;

    public DetailsTextHandler(@NotNull Revealer target, @NotNull LogTreeNode node, @NotNull CommitGraphController treeSource, @NotNull CommitMessageStore textStore, @NotNull StatusBar statusBar, boolean withEditor) {
        super(node);
        this.target = target;
        this.treeSource = treeSource;
        this.textStore = textStore;
        this.statusBar = statusBar;
        this.withEditor = withEditor;
        // Called last so that every field is assigned before it runs.
        this.init();
    }

    protected boolean hasDetails(@NotNull LogTreeNode node) {
        if (node.getConversation() == null) {
            return false;
        }
        CommitEntry entry = node.lookupCommit(false, false, true);
        return entry != null;
    }

    protected void updateDetails(@NotNull LogTreeNode node) {
        ConversationRef conv = node.getConversation();
        CommitEntry entry = node.lookupCommit(false, false, true);
        if (conv == null || entry == null) {
            return;
        }
        String message = entry.getMessage();
        // Commits without a message leave the store unchanged.
        if (message == null) {
            return;
        }
        message = SquashSupport.ensurePrefix(message);
        message = Strings.stripChars(message, " \t\r\n", false, true);
        this.textStore.setMessage(conv, message);
        if (!this.withEditor) {
            return;
        }
        // When the controller returns no reveal request, the text is stored but nothing is shown
        // and the status stays as it was.
        RevealRequest rq = this.treeSource.makeRevealRequest(RevealMode.SET, true);
        if (rq == null) {
            return;
        }
        this.statusBar.setStatus("details");
        // The request is marked as no longer pending before it is handed to the details view.
        rq.setPending(false);
        this.target.revealNode(rq, true, null);
    }

    @Override
    protected boolean accepts(@NotNull Item item) {
        // Uses the same conversation-and-commit test that updateDetails repeats before it writes
        // anything.
        return this.hasDetails((LogTreeNode)item);
    }
    
    @Override
    protected void apply(@NotNull Object item) {
        updateDetails((LogTreeNode)item);
    }
}
