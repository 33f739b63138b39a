/*
 * Task that, when run, stages the owner's conflicted file, passing along the given callback.
 */
package norterex;

class ExternalSolverCallback extends Task {
  final ErrorReporter callback;
  final ConflictResolveActions owner;

  ExternalSolverCallback(ConflictResolveActions actions, ErrorReporter callback) {
    this.owner = actions;
    this.callback = callback;
  }

  @Override
  protected void run() {
    owner.stageFile(callback);
  }
}
