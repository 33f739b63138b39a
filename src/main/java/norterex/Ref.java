package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A resolved ref: its name and the object id at the end of its symbolic chain.
 */
public final class Ref {
    @NotNull private final String name;
    @Nullable private final CommitId objectId;
    @Nullable private final Ref target;

    Ref(@NotNull String name, @Nullable CommitId objectId, @Nullable Ref target) {
        this.name = name;
        this.objectId = objectId;
        this.target = target;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Nullable
    public CommitId getObjectId() {
        return objectId;
    }

    public boolean isSymbolic() {
        return target != null;
    }

    /** The ref the symbolic chain ends at; this ref itself if it is not symbolic. */
    @NotNull
    public Ref getTarget() {
        return target != null ? target : this;
    }

    @Override
    public String toString() {
        return name + (target != null ? " -> " + target : "=" + objectId);
    }
}
