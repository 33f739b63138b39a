/*
 * Accept action of NoteCloser's confirm dialog. When run, it queues a CloseNoteTask labelled
 * "Close Note" on the Git context's task runner, passing itself so the task can read the note,
 * repository and closer.
 */
package norterex;

class CloseNoteCommand extends Task {
    final GitContext gitContext;
    final ConversationRef repository;
    final WorkflowScope note;
    final NoteCloser closer;

    CloseNoteCommand(NoteCloser closer, GitContext context, ConversationRef repository, WorkflowScope note) {
        this.closer = closer;
        this.gitContext = context;
        this.repository = repository;
        this.note = note;
    }

    @Override
    protected void run() {
        this.gitContext.getTaskRunner().run(new CloseNoteTask(this), new TaskLabel("Close Note"));
    }
}
