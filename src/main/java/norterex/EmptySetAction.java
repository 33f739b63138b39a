/*
 * Runs its callback with an empty immutable set from Set.of() each time the task runs.
 */
package norterex;

import java.util.Set;
import java.util.function.Consumer;

class EmptySetAction extends Task {
    final Consumer callback;

    EmptySetAction(final CommitController owner, final Consumer callback) {
        this.callback = callback;
    }

    @Override
    protected void run() {
        this.callback.accept(Set.of());
    }
}
