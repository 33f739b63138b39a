package norterex;

import org.jetbrains.annotations.NotNull;

/** Follows a live run for one conversation state: each run event updates the state until the binding is released. */
final class AgentBinding implements AgentEventListener {
    private final @NotNull AgentManager manager;
    private final @NotNull ConversationState state;
    final @NotNull AgentRun run;
    // the conversation state a run record is shown in: its transcript becomes the state's target
    final @NotNull RunTarget target = new RunTarget() {
        @Override
        public void recordRun(@NotNull AgentRunRecord record) {
            state.setTarget(record.getTranscript(), record.getConversationId());
        }
    };
    private volatile boolean released;

    AgentBinding(@NotNull AgentManager manager, @NotNull ConversationState state, @NotNull AgentRun run) {
        this.manager = manager;
        this.state = state;
        this.run = run;
    }

    @Override
    public void onEvent(@NotNull AgentEvent2 event) {
        if (!released) {
            manager.context.getCallbackExecutor().execute(this::reattach);
        }
    }

    /** Shows the run's current state in the conversation. */
    void reattach() {
        manager.guard.run();
        if (released || manager.disposed || manager.bindings.get(state) != this) {
            return;
        }
        AgentRunRecord record = run.getRecord();
        // an ended run's items belong to the conversation shown from then on (the run store drops the run later)
        state.setTarget(record.getStatus().isRunning() ? record.getTranscript() : AgentLauncher.conversationSoFar(run),
                        record.getConversationId());
        manager.applySnapshot(state, SnapshotRef.of(record));
    }

    void release() {
        released = true;
    }
}
