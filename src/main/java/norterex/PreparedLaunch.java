package norterex;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** One turn of a conversation, ready to be started. */
final class PreparedLaunch {
    private final @NotNull UUID runId;
    private final @NotNull RunMode mode;
    private final boolean newConversation;
    private final @Nullable String sessionId;
    private final @NotNull ConversationContext context;
    private final int turn;
    private final @NotNull Transcript transcript;
    private final @Nullable CommitId startCommit;
    private final boolean newBranch;

    /**
     * @param sessionId   the agent's own session id to resume, if any
     * @param turn        the number of this turn in the conversation, from 1
     * @param startCommit the commit the agent branch is made at if it is missing, or null for no agent branch
     * @param newBranch   whether the agent branch must not exist yet
     */
    PreparedLaunch(@NotNull UUID runId, @NotNull RunMode mode, boolean newConversation, @Nullable String sessionId,
                   @NotNull ConversationContext context, int turn, @NotNull Transcript transcript, @Nullable CommitId startCommit,
                   boolean newBranch) {
        this.runId = runId;
        this.mode = mode;
        this.newConversation = newConversation;
        this.sessionId = sessionId;
        this.context = context;
        this.turn = turn;
        this.transcript = transcript;
        this.startCommit = startCommit;
        this.newBranch = newBranch;
    }

    @NotNull UUID getRunId() {
        return runId;
    }

    @NotNull RunMode getArgs() {
        return mode;
    }

    /** Whether this turn starts the conversation. */
    boolean isComposeLaunch() {
        return newConversation;
    }

    @Nullable String getTitle() {
        return sessionId;
    }

    @NotNull ConversationContext getContext() {
        return context;
    }

    int getMaxTurns() {
        return turn;
    }

    @NotNull Transcript getTranscript() {
        return transcript;
    }

    @Nullable CommitId getHead() {
        return startCommit;
    }

    boolean isResumable() {
        return newBranch;
    }
}
