package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A note of an annotation's notes ref as the note cache read it, with its commit's tree-change hash. */
final class CachedNote {
    @NotNull
    private final String note;
    @Nullable
    final String essentialsHash;

    CachedNote(@NotNull String note, @Nullable String essentialsHash) {
        this.note = note;
        this.essentialsHash = essentialsHash;
    }

    @NotNull
    public String getNote() {
        return note;
    }
}
