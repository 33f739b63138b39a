package norterex;

import org.jetbrains.annotations.NotNull;

/** What the AI note writers of a repository tab ask of it: a refresh after notes were written, and its workflows. */
public interface RepoRefresher {
    void refresh(@NotNull ConversationRef conversation);

    @NotNull
    WorkflowExecutor getWorkflowExecutor();

    @NotNull
    WorkflowManager getWorkflowManager();
}
