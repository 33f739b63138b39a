/*
 * Tracks merge progress for one commit in one graph. It forwards every step to the stepper
 * together with the current merge state, which starts empty. The state is recomputed when the main
 * phase finishes, then checked and pushed again once merges finish.
 */
package norterex;

import java.util.Map;
import java.util.Set;

class MergeStepListener implements StepListener {
  final MergeStepper stepper;
  final CommitGraph graph;
  final CommitId commitId;
  final MergeOptions options;

  private MergeState state;

  MergeStepListener(MergeStepper stepper, CommitGraph graph, CommitId commitId, MergeOptions options) {
    this.stepper = stepper;
    this.graph = graph;
    this.commitId = commitId;
    this.options = options;

    state = MergeState.empty();
  }

  @Override
  public void onStep(MergeContext context, MergeStep step, int progress, int max, Map prDiffs) throws RepositoryException {
    // Each step first reports the current state, which is still empty before mainFinished.
    stepper.update(context, state, progress, max);
    if (step == MergeStep.mainFinished) {
      // This is the only place the state is replaced.
      state = stepper.computeState(graph, commitId, prDiffs, context, progress, max, options);
    }

    if (step == MergeStep.mergesFinished) {
      // Every node of the computed state must have its spec in the context; otherwise the check
      // fails.
      for (DependencyNode dependencyNode : (Set<DependencyNode>) state.getNodes()) {
        Check.isTrue(context.contains(dependencyNode.getSpec()));
      }
      stepper.update(context, state, progress, max);
    }
  }

  /**
   * Messages are ignored.
   */
  @Override
  public void onMessage(String message) {

  }
}
