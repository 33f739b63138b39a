package norterex;

import org.jetbrains.annotations.NotNull;

/** A label for a selected commit row: the row and what the label refers to. */
public final class RefDescriptor {
    @NotNull
    private final GraphRow row;
    @NotNull
    private final RefKinds kind;

    private RefDescriptor(@NotNull GraphRow row, @NotNull RefKinds kind) {
        this.row = row;
        this.kind = kind;
    }

    @NotNull
    public static RefDescriptor of(@NotNull GraphRow row, @NotNull RefKinds kind) {
        return new RefDescriptor(row, kind);
    }
}
