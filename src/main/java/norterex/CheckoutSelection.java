package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An answer of the check-out prompt for a commit: HEAD detached at it, a local branch at it, or a remote's branch at it
 * (through the local branch that tracks it). The branch is null where the answer was remembered for any commit
 * (the repository's stored form: "HEAD", "local", or the remote's name).
 */
record CheckoutSelection(@NotNull Kind kind, @Nullable String remote, @Nullable BranchRef2 branch) {
    enum Kind {DETACHED, LOCAL, REMOTE}

    @NotNull
    static CheckoutSelection parse(@NotNull String stored) {
        return switch (stored) {
            case "HEAD" -> new CheckoutSelection(Kind.DETACHED, null, null);
            case "local" -> new CheckoutSelection(Kind.LOCAL, null, null);
            default -> new CheckoutSelection(Kind.REMOTE, stored, null);
        };
    }

    /** The form the repository stores the answer in. */
    @NotNull
    String format() {
        return switch (kind) {
            case DETACHED -> "HEAD";
            case LOCAL -> "local";
            case REMOTE -> Check.notNull(remote);
        };
    }
}
