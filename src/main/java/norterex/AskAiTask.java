/*
 * Action that keeps the arguments of one Ask AI request and, when executed, passes a
 * DiffViewFactory built from this task to the executor.
 */
package norterex;

import java.util.List;

class AskAiTask extends Action2 {
    final EditorListener executor;
    final ConversationRef project;
    final List annotations;
    final List commits;
    final AiConfigEntry settings;
    final AiSettings promptStore;
    final GitContext gitContext;
    final ExecutionContext options;
    final RepoRefresher notesWriter;

    /**
     * The compareTarget parameter is stored in commits, and askAi supplies its selection in that
     * position.
     */
    AskAiTask(String title,
              EditorListener executor,
              ConversationRef project,
              List compareTarget,
              List annotations,
              AiConfigEntry settings,
              AiSettings promptStore,
              GitContext vcsOperations,
              ExecutionContext executionContext,
              RepoRefresher notesWriter) {

        this.executor = executor;
        this.project = project;
        this.annotations = annotations;
        this.commits = compareTarget;
        this.settings = settings;
        this.promptStore = promptStore;
        this.gitContext = vcsOperations;
        this.options = executionContext;
        this.notesWriter = notesWriter;

        super(title);
    }

    @Override
    protected void execute() {
        // The factory reads this task's fields, so they must all be set before execute runs.
        this.executor.execute(
            new DiffViewFactory(this)
        );
    }
}
