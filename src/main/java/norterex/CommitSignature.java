package norterex;

import org.jetbrains.annotations.NotNull;

/** The signature a signed commit carries (its gpgsig header): the kind of key it was made with. */
final class CommitSignature {
    @NotNull
    private final String kind;

    CommitSignature(@NotNull String kind) {
        this.kind = kind;
    }

    @Override
    public String toString() {
        return kind;
    }
}
