package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Collects the branches a push updates on the remote. */
final class RefUpdateBuilder {
    private final List<String> refSpecs = new ArrayList<>();

    /** The branch to the remote's branch of its name. */
    void add(@NotNull BranchRef2 branch) {
        refSpecs.add(branch.getName() + ":" + BranchRef2.HEADS + branch.getBaseName());
    }

    /** The branch to the given destination. */
    void add(@NotNull BranchRef2 branch, @NotNull RefSpecs destination) {
        refSpecs.add(branch.getName() + ":" + destination.getDestination());
    }

    @NotNull
    RefUpdatePlan build(boolean mapped) {
        return new RefUpdatePlan(refSpecs, mapped);
    }
}
