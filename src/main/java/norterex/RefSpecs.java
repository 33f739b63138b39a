package norterex;

import org.jetbrains.annotations.NotNull;

/** The destination a ref is pushed to on the remote, e.g. refs/heads/main. */
final class RefSpecs {
    @NotNull
    private final String destination;

    private RefSpecs(@NotNull String destination) {
        this.destination = destination;
    }

    /** The remote's ref of the name: a full ref name, a remote-tracking branch's name on its remote, or a branch name. */
    @NotNull
    static RefSpecs of(@NotNull String name) {
        final BranchRef2 ref = BranchRef2.of(name);
        if (ref.isRemoteBranch()) {
            return new RefSpecs(BranchRef2.HEADS + ref.getBaseName());
        }
        return new RefSpecs(name.startsWith("refs/") ? name : BranchRef2.HEADS + name);
    }

    @NotNull
    String getDestination() {
        return destination;
    }
}
