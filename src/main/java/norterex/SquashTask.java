/*
 * Deferred squash step: when run, it reads the SquashSession's message, which must be non-null,
 * and its arguments. It has the owner's createSquash build the command from the first to the last
 * commit, then passes that command with a "Squash Commits" label to the listener.
 */
package norterex;

import java.util.List;

class SquashTask extends Task {

  final SquashSession workflow;

  final EditorListener operations;

  final SquashableCommit firstCommit;

  final List<? extends SquashableCommit> commits;

  final SquashSupport owner;

  SquashTask(SquashSupport owner, SquashSession workflow, EditorListener operations, SquashableCommit firstCommit, List<? extends SquashableCommit> commits) {
    this.owner = owner;
    this.workflow = workflow;
    this.operations = operations;
    this.firstCommit = firstCommit;
    this.commits = commits;
  }

  @Override
  protected void run() {
    String message = Check.notNull(workflow.getMessage());
    CommandArgs entry = workflow.getArgs();
    operations.accept(
            owner.createSquash(firstCommit, commits.getLast(), message, entry, owner.workflowRepo),
            new TaskLabel("Squash Commits"));
  }
}
