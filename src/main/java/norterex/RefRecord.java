package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A ref as stored: an object id, or the name of the ref a symbolic ref points to.
 */
public final class RefRecord {
    @NotNull private final String name;
    @Nullable private final CommitId objectId;
    @Nullable private final String targetName;

    RefRecord(@NotNull String name, @Nullable CommitId objectId, @Nullable String targetName) {
        this.name = name;
        this.objectId = objectId;
        this.targetName = targetName;
    }

    @NotNull
    public String getName() {
        return name;
    }

    /** The id of a direct ref; null for a symbolic ref. */
    @Nullable
    public CommitId getObjectId() {
        return objectId;
    }

    public boolean isSymbolic() {
        return targetName != null;
    }

    @Nullable
    String getTargetName() {
        return targetName;
    }
}
