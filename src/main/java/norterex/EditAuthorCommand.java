/*
 * Task that, when run, reads the author pair from its AuthorInput and queues an AmendAuthorTask
 * for the commit on the task runner, passing the store, the configured author policy and the
 * dialog host.
 */
package norterex;

import com.miratra.norterex.AppContext;

class EditAuthorCommand extends Task {
    final AuthorInput commitContext;
    final GitContext gitContext;
    final CommitContext commit;
    final WorkflowStore repository;
    final AppContext session;

    EditAuthorCommand(
            AuthorInput input,
            GitContext context,
            CommitContext commit,
            WorkflowStore repository,
            AppContext settings
    ) {
        this.commitContext = input;
        this.gitContext = context;
        this.commit = commit;
        this.repository = repository;
        this.session = settings;
    }

    @Override
    protected void run() {
        // The batch's first and second values are cast to String and passed in that order as the
        // two author values; a non-String value fails here with ClassCastException.
        ChangeBatch author = commitContext.getAuthor();
        gitContext.getTaskRunner().run(
                new AmendAuthorTask(
                        commit.getRepository(),
                        commit.getCommit(),
                        (String) author.first,
                        (String) author.second,
                        repository,
                        session.getConfig().getAuthorPolicy(),
                        gitContext.getDialogHost()
                ),
                new TaskLabel("Edit Author")
        );
    }
}
