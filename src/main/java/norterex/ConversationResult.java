/*
 * Loads a stored Agent conversation for display and, when enough of it was stored, rebuilds the
 * session a follow-up turn continues from. The conversation with its recent runs is loaded first.
 * The stored summary of the conversation's sub-store then supplies the agent branch. Only when
 * both that branch and the conversation's working directory are present are a ConversationContext
 * and a SessionSnapshot built. Otherwise the result carries a null session. The display title is
 * the conversation's title, falling back to its prompt.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stored conversation loaded for display, with the session its next turn goes on from (if its agent branch and
 * working directory were stored).
 */
public record ConversationResult(@NotNull ConversationRef ref, @NotNull Conversation conversation,
                                 @Nullable SessionSnapshot session) {
    /**
     * Passed to AgentStore.loadConversation together with the conversation id.
     */
    private static final int RECENT_RUNS = 10;

    /** Loads a stored conversation; {@code null} if there is none. */
    static @Nullable ConversationResult of(@NotNull ConversationRef ref, @NotNull String conversationId,
                                           @NotNull AgentLookup agents, @NotNull EventMapper events) throws IOException {
        Conversation conversation = AgentStore.loadConversation(ref.getRepoDir(), conversationId, agents, events, RECENT_RUNS);
        // No stored conversation means no result, and the sub-store is never opened.
        if (conversation == null) {
            return null;
        }
        AgentFileSystem storage = AgentPaths.openSubStore(ref.getRepoDir(), conversationId);
        ConversationRecord record = ConversationStore.loadConversation(storage, agents);
        // The record is null when there is no summary or its agent is unknown; a null branch here
        // leaves the session null.
        String branch = record != null ? record.agent().branch() : null;
        Path worktree = conversation.workingDirectory();
        SessionSnapshot session = null;
        // Both the branch and the working directory are needed to continue; if either is missing,
        // the result still holds the conversation but no session.
        if (branch != null && worktree != null) {
            // Targets are reloaded from the stored summary. The boolean argument is true when the
            // stored working directory differs from the repository's own work tree.
            ConversationContext context = new ConversationContext(
                ref, List.of(), conversation.agentType(), ConversationStore.loadTargets(storage), worktree,
                AgentPaths.resolveOptionalSubPath(ref.getRepoDir(), conversationId), !worktree.equals(ref.getPath()),
                AgentRequest2.create(List.of(), branch, null, null), conversationId, BranchRef2.of(branch), null, null);
            // The record is non-null here because the branch came from it. The next turn number is
            // the stored run count plus one, so three stored runs give turn 4.
            session = new SessionSnapshot(context, getTitle(conversation), record.runs().size() + 1,
                                          conversation.transcript(), conversation.sessionId());
        }
        return new ConversationResult(ref, conversation, session);
    }

    public @NotNull String getTitle() {
        return getTitle(conversation);
    }

    /**
     * A conversation with no title is shown under its prompt.
     */
    private static @NotNull String getTitle(@NotNull Conversation conversation) {
        return conversation.title() != null ? conversation.title() : conversation.prompt();
    }
}
