package norterex;

import java.io.IOException;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Launches the next turn of an existing conversation. */
final class SnapshotSessionHost implements AgentSessionHost {
    private final @NotNull SessionSnapshot snapshot;
    private final boolean persisted;
    private final @Nullable String sessionId;
    private final @Nullable AgentRunRecord lastRun;

    /** @param sessionId the agent's own session id to resume; @param lastRun the run before this turn, if it is known */
    SnapshotSessionHost(@NotNull SessionSnapshot snapshot, boolean persisted, @Nullable String sessionId, @Nullable AgentRunRecord lastRun) {
        this.snapshot = snapshot;
        this.persisted = persisted;
        this.sessionId = sessionId;
        this.lastRun = lastRun;
    }

    @Override
    public @NotNull PreparedLaunch openSession(@NotNull Identified agent, @NotNull RunMode mode, boolean force, boolean isolate,
                                              @Nullable ClientEnvironmentFactory environments, @NotNull EventMapper eventMapper)
        throws IOException {
        return AgentSessionFactory.restoreConversation(snapshot.context(), mode, sessionId != null ? sessionId : snapshot.sessionId(),
                                                       snapshot.turn(), snapshot.transcript(),
                                                       UUID::randomUUID, force);
    }

    /** The conversation goes on from its earlier turns. */
    @Override
    public boolean isRunning() {
        return true;
    }

    @Override
    public @Nullable UUID getSessionId() {
        return UuidCodec.parseUuid(snapshot.context().getConversationId());
    }

    @Override
    public boolean isPersisted() {
        return persisted;
    }
}
