/*
 * Holds an immutable snapshot of one agent run: its identity and context, the command and prompt
 * it was launched with, its status, output and outcome, and its start and end times. Every change
 * goes through a with method that builds a new record through the constructor, copying all fields
 * but the changed ones, and AgentRunStore then puts the new record on the run in place of the old
 * one. Branch, managed worktree and target commits exist only for a ConversationContext and fall
 * back to null, false or an empty list for other contexts.
 */
package norterex;

import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** One agent run as it is at one moment. */
public final class AgentRunRecord {
    private final @NotNull UUID runId;
    private final @NotNull AgentRunContext context;
    private final @NotNull List<String> command;
    private final @NotNull String prompt;
    private final @NotNull EditRequest options;
    private final @Nullable String sessionId;
    private final int turn;
    private final @NotNull Transcript transcript;
    private final @NotNull AgentRunStatus status;
    private final @NotNull List<OutputLine> output;
    private final @Nullable String errorText;
    private final @Nullable Integer exitCode;
    private final @Nullable String result;
    /**
     * AgentRunStore.create passes 0 for both times; withStart and withEnd later set the real
     * values, which the store takes from System.currentTimeMillis.
     */
    private final long startTime;
    private final long endTime;
    /**
     * False until withPublished; no method here sets it back, and isTransient reads its negation.
     */
    private final boolean published;

    AgentRunRecord(@NotNull UUID runId, @NotNull AgentRunContext context, @NotNull List<String> command, @NotNull String prompt,
                   @NotNull EditRequest options, @Nullable String sessionId, int turn, @NotNull Transcript transcript,
                   @NotNull AgentRunStatus status,
                   @NotNull List<OutputLine> output, @Nullable String errorText, @Nullable Integer exitCode, @Nullable String result,
                   long startTime, long endTime, boolean published) {
        this.runId = runId;
        this.context = context;
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not
        // reach the record, and a null element throws NullPointerException.
        this.command = List.copyOf(command);
        this.prompt = prompt;
        this.options = options;
        this.sessionId = sessionId;
        this.turn = turn;
        this.transcript = transcript;
        this.status = status;
        // The same copy protects the output; AgentRunStore.appendMessage therefore builds a new
        // list with the added line for each output line, and that list is copied again here.
        this.output = List.copyOf(output);
        this.errorText = errorText;
        this.exitCode = exitCode;
        this.result = result;
        this.startTime = startTime;
        this.endTime = endTime;
        this.published = published;
    }

    public @NotNull UUID getRunId() {
        return runId;
    }

    public @NotNull AgentRunContext getContext() {
        return context;
    }

    public @NotNull String getConversationId() {
        // Read from the context on each call, so a record made by withContext answers with the new
        // context's id.
        return context.getConversationId();
    }

    public @NotNull Identified getAgent() {
        return context.getBackend();
    }

    public @NotNull List<String> getCommand() {
        return command;
    }

    public @NotNull String getPrompt() {
        return prompt;
    }

    public @NotNull EditRequest getOptions() {
        return options;
    }

    /** The agent's own session id, once the agent reported one. */
    public @Nullable String getSessionId() {
        return sessionId;
    }

    /** Whether the run has finished, so its session and result are known. */
    public boolean hasSession() {
        return status.isNotRunning();
    }

    /** The number of this turn in its conversation, from 1. */
    public int getKind() {
        return turn;
    }

    /** What the conversation showed before this run. */
    public @NotNull Transcript getTranscript() {
        return transcript;
    }

    public @NotNull AgentRunStatus getStatus() {
        return status;
    }

    public @NotNull List<OutputLine> getOutput() {
        return output;
    }

    public @Nullable String getErrorText() {
        return errorText;
    }

    public @Nullable Integer getExitCode() {
        return exitCode;
    }

    /** The final text the agent answered with, if it was read. */
    public @Nullable String getResult() {
        return result;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /** The first line of the prompt. */
    public @NotNull String getTitle() {
        String text = prompt.strip();
        int newline = text.indexOf('\n');
        // For a prompt of two spaces, 'Fix tests', a line break and 'Then rerun', strip drops the
        // leading spaces and the title is 'Fix tests'; a prompt without a line break yields all of
        // its stripped text, which may be empty.
        return newline >= 0 ? text.substring(0, newline) : text;
    }

    /** Whether the run is still a draft that was not confirmed to start. */
    public boolean isTransient() {
        return !published;
    }

    public @Nullable BranchRef2 getBranch() {
        return context instanceof ConversationContext conversation ? conversation.getBranch() : null;
    }

    public boolean isManagedWorktree() {
        return context instanceof ConversationContext conversation && conversation.isManaged();
    }

    /** Whether the run is tracked by notes: it has commits to put them on. */
    public boolean isTracked() {
        // False for any context that is not a ConversationContext, since getTargetCommits then
        // returns an empty list.
        return !getTargetCommits().isEmpty();
    }

    public @NotNull List<CommitId> getTargetCommits() {
        return context instanceof ConversationContext conversation ? conversation.getTargets() : List.of();
    }

    @NotNull AgentRunRecord withContext(@NotNull AgentRunContext newContext) {
        // Keeps status, output and times, so moving a conversation on to new target commits during
        // a run leaves the run's progress intact.
        return new AgentRunRecord(runId, newContext, command, prompt, options, sessionId, turn, transcript, status, output, errorText, exitCode,
                                  result, startTime, endTime, published);
    }

    @NotNull AgentRunRecord withSession(@Nullable String newSessionId) {
        return new AgentRunRecord(runId, context, command, prompt, options, newSessionId, turn, transcript, status, output, errorText, exitCode,
                                  result, startTime, endTime, published);
    }

    @NotNull AgentRunRecord withOutput(@NotNull List<OutputLine> newOutput) {
        return new AgentRunRecord(runId, context, command, prompt, options, sessionId, turn, transcript, status, newOutput, errorText, exitCode,
                                  result, startTime, endTime, published);
    }

    @NotNull AgentRunRecord withPublished() {
        // The only way published becomes true; all other fields are carried over unchanged.
        return new AgentRunRecord(runId, context, command, prompt, options, sessionId, turn, transcript, status, output, errorText, exitCode,
                                  result, startTime, endTime, true);
    }

    @NotNull AgentRunRecord withStart(long time) {
        // Replaces only startTime; endTime stays as it was given at creation.
        return new AgentRunRecord(runId, context, command, prompt, options, sessionId, turn, transcript, status, output, errorText, exitCode,
                                  result, time, endTime, published);
    }

    @NotNull AgentRunRecord withEnd(@NotNull AgentRunStatus newStatus, @Nullable String newErrorText, @Nullable Integer newExitCode,
                                    @Nullable String newResult, long time) {
        // Replaces status, error text, exit code, result and endTime together while keeping
        // startTime and output, so one call records the whole outcome of the run.
        return new AgentRunRecord(runId, context, command, prompt, options, sessionId, turn, transcript, newStatus, output, newErrorText, newExitCode,
                                  newResult, startTime, time, published);
    }
}
