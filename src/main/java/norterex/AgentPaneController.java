package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Drives the conversation of one repository's {@link AgentPane}: what the agents panel asks of the pane, and the
 * actions and handlers the pane's own controls hand on to.
 */
public interface AgentPaneController {
    /** A new conversation of the agent on the commits, working on the branch. */
    void openConversation(@NotNull Identified agent, @NotNull List<CommitWithLabels> commits, @Nullable BranchRef2 branch);

    /** Shows the running conversation of the run; selects it in the conversation list if asked. */
    void attachRun(@NotNull AgentRun run, boolean select);

    /** Shows the stored conversation. */
    void send(@NotNull ConversationResult content);

    /** Stops the running turn of the shown conversation. */
    void cancelAll();

    /** Runs the listener each time a run of the repository's conversations ends. */
    void onFinished(@NotNull Runnable listener);

    /** The number of the repository's conversations whose run is going on. */
    int pendingCount();

    /** Puts the conversation into the pane's conversation area; the pane's controls follow it from now on. */
    void place(@NotNull AgentPane pane);

    @NotNull
    Action2 getNewAction();

    @NotNull
    Action2 getDeleteAction();

    @NotNull
    Action2 getSendAction();

    @NotNull
    Action2 getStopAction();

    @NotNull
    Action2 getModelSettingsAction();

    /** The pane's prompt was edited. */
    void promptEdited();

    /** Shows the repository's conversation with the id (chosen in the pane's conversation selector). */
    void showConversation(@NotNull String conversationId);
}
