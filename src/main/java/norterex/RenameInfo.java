package norterex;

import org.jetbrains.annotations.NotNull;

/** A detected rename or copy as TreeWalker reads it (over the detector's RenameEntry). */
final class RenameInfo {
    @NotNull
    private final RenameEntry entry;

    RenameInfo(@NotNull RenameEntry entry) {
        this.entry = entry;
    }

    /** Whether the content didn't change (a pure rename). */
    boolean isExact() {
        return entry.getScore() == 100 && !entry.isCopy();
    }

    /** The similarity of source and target, 0-100. */
    int getSimilarity() {
        return entry.getScore();
    }

    /** The object at the rename's source. */
    @NotNull
    CommitId getNewId() {
        return entry.getObjectId();
    }

    @NotNull
    RenameEntry getEntry() {
        return entry;
    }

    @Override
    public String toString() {
        return entry.toString();
    }
}
