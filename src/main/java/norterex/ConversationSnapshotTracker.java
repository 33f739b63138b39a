/*
 * Keeps an incrementally built transcript of one agent run and merges it with the run's base
 * snapshot on demand. update appends only output lines newer than the last seen timestamp, and
 * falls back to reset when the agent changes or earlier lines no longer match. getSnapshot merges
 * only after a change and keeps the previous instance when the result is equal. reset or update
 * must be called before getSnapshot.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ConversationSnapshotTracker {
    @NotNull
    private final EventMapper mapper;
    @Nullable
    private TranscriptBuilder transcriptBuilder;
    @Nullable
    private RunSnapshot lastContext;
    @Nullable
    private Transcript cachedSnapshot;
    @NotNull
    private Transcript baseSnapshot;
    private boolean dirty;
    private long lastTimestamp;
    private int itemCount;

    public ConversationSnapshotTracker(@NotNull EventMapper mapper) {
        this.baseSnapshot = new Transcript("", List.of(), false);
        // Long.MIN_VALUE makes every line of a later record count as new.
        this.lastTimestamp = Long.MIN_VALUE;
        this.mapper = mapper;
    }

    /**
     * Rebuilds everything from the full record, replaying every output line into a new builder.
     */
    public void reset(@NotNull AgentRunRecord record) {
        this.baseSnapshot = record.getBaseSnapshot();
        TranscriptBuilder transcriptBuilder = new TranscriptBuilder(record.getAgentId(), TranscriptOptions.DEFAULT);
        this.lastContext = this.buildContext(record);
        transcriptBuilder.setContext(this.lastContext, true);

        for (OutputLine line : (List<OutputLine>) record.getItems()) {
            transcriptBuilder.addLine(record.getRunId(), line);
        }

        this.itemCount = record.getItems().size();
        this.lastTimestamp = this.itemCount > 0 ? ((OutputLine) record.getItems().getLast()).getTimestamp() : Long.MIN_VALUE;
        this.transcriptBuilder = transcriptBuilder;
        this.dirty = true;

    }

    public void update(@NotNull AgentRunRecord record) {
        if (!this.baseSnapshot.getId().equals(record.getAgentId())) {
            this.reset(record);
        } else {
            List items = record.getItems();

            // count the items that were already known before this update
            int knownCount;
            for (knownCount = items.size(); knownCount > 0 && ((OutputLine) items.get(knownCount - 1)).getTimestamp() > this.lastTimestamp; --knownCount) {
            }

            // A different known count means lines were removed or changed, so appending would be
            // wrong and the run is rebuilt.
            if (knownCount != this.itemCount) {
                this.reset(record);
            } else {

                TranscriptBuilder builder = (TranscriptBuilder) Check.notNull(this.transcriptBuilder);
                RunSnapshot context = this.buildContext(record);
                if (!context.equals(this.lastContext)) {
                    builder.update(context);
                    this.lastContext = context;
                    this.dirty = true;
                }
                for (int i = knownCount; i < items.size(); ++i) {
                    OutputLine line = (OutputLine) items.get(i);
                    builder.addLine(record.getRunId(), line);
                    this.lastTimestamp = line.getTimestamp();
                    this.dirty = true;
                }

                this.itemCount = items.size();
            }
        }
    }

    @NotNull
    public Transcript getSnapshot() {
        if (this.dirty) {
            Transcript transcript = TranscriptMerger.merge(this.baseSnapshot, ((TranscriptBuilder) Check.notNull(this.transcriptBuilder)).build(), TranscriptOptions.DEFAULT);
            // An equal merge keeps the old instance, so callers see the same object while nothing
            // visible changed.
            if (!transcript.equals(this.cachedSnapshot)) {
                this.cachedSnapshot = transcript;
            }
            this.dirty = false;
        }
        return (Transcript) Check.notNull(this.cachedSnapshot);
    }

    @NotNull
    private RunSnapshot buildContext(@NotNull AgentRunRecord record) {
        return new RunSnapshot(record.getRunId(), new RunMeta(record.getSessionId(), record.getModel(), record.getStartTime(), record.getStatus(), record.getTitle(), record.getSubtitle()), record.getStartTime(), record.getEndTime(), record.getStatus(), record.getAgent(), record.getPhase(), record.getSummary(), record.getEnvironment(), record.getBranch(), this.mapper.map(record.getAgent()), true);
    }
}
