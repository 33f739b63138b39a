package norterex;

import org.jetbrains.annotations.NotNull;

/** The task of the stash rewording action: the user agrees to sending this repository's stash diffs to the LLM. */
final class RewordTask extends Task {
    @NotNull
    private final StashRewordingService owner;

    RewordTask(@NotNull StashRewordingService owner) {
        this.owner = owner;
    }

    @Override
    protected void run() {
        RewordingGate gate = owner.rewordingGate;
        if (gate != null) {
            gate.grant();
        }
    }
}
