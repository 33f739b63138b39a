/*
 * Immutable value key for a view, built from a reader, a path, a source object, a revision and an
 * optional base revision and stage state. Equality and hashing cover all six fields, so keys built
 * separately from the same entry data match in hash maps.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ViewKey {
    private final ObjectReader repo;
    private final RelativePath head;
    private final Object source;
    private final Revision mode;
    private final Revision indexMode;
    private final StageState status;

    public ViewKey(@NotNull ObjectReader objectReader, @NotNull RelativePath relativePath, @NotNull Object object, @NotNull Revision revision, @Nullable Revision baseRevision, @Nullable StageState stageState) {
        this.repo = objectReader;
        this.head = relativePath;
        this.source = object;
        this.mode = revision;
        this.indexMode = baseRevision;
        this.status = stageState;
    }

    @Override
    public boolean equals(@Nullable Object object) {
        if (object instanceof ViewKey) {
            ViewKey other = (ViewKey)object;
            // Readers are matched with ObjectReaderUtil.isSame, the other non-null fields with
            // equals, and the base revision and stage state with Objects.equals so that two nulls
            // count as equal.
            return ObjectReaderUtil.isSame(this.repo, other.repo) && this.head.equals(other.head) && this.source.equals(other.source) && this.mode.equals(other.mode) && Objects.equals(this.indexMode, other.indexMode) && Objects.equals(this.status, other.status);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Fields are folded in declaration order with multiplier 31; a null base revision or stage
        // state contributes 0.
        int n = 31 * this.repo.hashCode() + this.head.hashCode();
        n = 31 * n + this.source.hashCode();
        n = 31 * n + this.mode.hashCode();
        n = 31 * n + (this.indexMode != null ? this.indexMode.hashCode() : 0);
        n = 31 * n + (this.status != null ? this.status.hashCode() : 0);
        return n;
    }
}
