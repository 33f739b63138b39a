/*
 * Forwards a builder's result to its runner's computeDiff through Cleanup.asyncExec, but only
 * while that builder is still the runner's current task.
 */
package norterex;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

class RunnerResultListener implements BlockConsumer {
    final InnerlineDiffRunner owner;

    RunnerResultListener(InnerlineDiffRunner runner) {
        this.owner = runner;
    }

    @Override
    public void accept(List changes, @Nullable Map indents, @Nullable ChangeList2 blocks, CompareBlockBuilder builder) {
        synchronized (this) {
            if(owner.currentTask != builder) {
                return;
            }
        }
        // Staleness is checked again when the async call runs, so edits made while it waited also
        // drop the result.
        Cleanup.asyncExec(() -> {
            if (!builder.isUnchangedSince()) {
                return;
            }
            InnerlineDiffRunner.computeDiff(owner.input, changes, blocks);
        });
    }
}
