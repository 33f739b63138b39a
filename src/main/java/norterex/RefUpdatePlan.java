package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The refspecs of a push; {@code mapped} tells they name their destinations, else each branch goes to the remote's
 * branch of its name and tracks it afterwards.
 */
final class RefUpdatePlan {
    @NotNull
    private final List<String> refSpecs;
    private final boolean mapped;

    RefUpdatePlan(@NotNull List<String> refSpecs, boolean mapped) {
        this.refSpecs = List.copyOf(refSpecs);
        this.mapped = mapped;
    }

    @NotNull
    List<String> getRefSpecs() {
        return refSpecs;
    }

    boolean isMapped() {
        return mapped;
    }
}
