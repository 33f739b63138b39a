package norterex;

import io.vavr.collection.HashSet;
import io.vavr.collection.List;
import io.vavr.collection.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ChangeResult {
    /**
     * An empty result without data.
     */
    static final ChangeResult EMPTY = new ChangeResult(HashSet.empty(), HashSet.empty(), MergeStatus.NODATA, null);
    private final List changes;
    private final List extraChanges;
    private final MergeStatus status;
    @Nullable
    private final PayloadWriter payload;
    @NotNull
    private final Set ignoredIds;

    /**
     * Constructor with all contents available.
     *
     * @param changes      changes
     * @param extraChanges additional changes; their ids are excluded from {@link #getChanges()}
     * @param status       merge result status
     * @param payload      optional local payload
     */
    ChangeResult(Set changes, Set extraChanges, MergeStatus status, @Nullable PayloadWriter payload) {
        this.changes = changes.toList();
        this.extraChanges = extraChanges.toList();
        this.ignoredIds = extraChanges.map(c -> ((OverlapFile) c).getId()).toSet();
        this.status = status;
        this.payload = payload;
    }

    /**
     * Private constructor with changes and status, but no extra changes.
     *
     * @param changes    changes
     * @param status     merge result status
     */
    private ChangeResult(Set changes, MergeStatus status) {
        this(changes, HashSet.empty(), status, null);
    }

    /**
     * Constructs an empty result with just a status.
     *
     * @param status the merge status
     */
    ChangeResult(MergeStatus status) {
        this(HashSet.empty(), HashSet.empty(), status, null);
    }

    private ChangeResult(MergeStatus status, PayloadWriter payload) {
        this(HashSet.empty(), HashSet.empty(), status, payload);
    }

    /**
     * The changes whose ids do not belong to the extra changes.
     *
     * @return immutable linked list
     */
    public List getChanges() {
        return changes.filter(r -> !ignoredIds.contains(((OverlapFile) r).getId())).toList();
    }

    /**
     * The final status of the merge.
     *
     * @return merge status
     */
    public MergeStatus getStatus() {
        return status;
    }

    /**
     * Additional changes.
     *
     * @return immutable linked list
     */
    public List getExtraChanges() {
        return extraChanges;
    }

    public void writePayload(DataWriter writer) {
        if (payload != null) {
            writer.writeInt(1);
            payload.writeTo(writer);
        }
    }
}
