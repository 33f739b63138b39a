/*
 * Value object for one reference change in a repository. It holds the old and new commit ids, each
 * with an optional alternative id and a FileModeType, plus the repository path, a FileType
 * context, a FileStatus target and an optional RenameEntry. All fields are final and set once in
 * the constructor. The constructor checks only that an alternative id never appears without its
 * ref, and stores everything else as given. Every field except oldRef has a getter, while oldRef
 * shows up only in toString.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RefUpdate {
    private final @Nullable CommitId oldRef;
    private final @Nullable CommitId oldAlt;
    private final @NotNull FileModeType oldRange;
    private final @Nullable CommitId newRef;
    private final @Nullable CommitId newAlt;
    private final @NotNull FileModeType newRange;
    private final RelativePath repo;
    private final FileType context;
    private final FileStatus target;
    private final RenameEntry extra;

    public RefUpdate(@Nullable CommitId oldRef,
                     @Nullable CommitId oldAlt,
                     @NotNull FileModeType oldRange,
                     @Nullable CommitId newRef,
                     @Nullable CommitId newAlt,
                     @NotNull FileModeType newRange,
                     @NotNull RelativePath repo,
                     FileType context,
                     @NotNull FileStatus target,
                     @Nullable RenameEntry extra) {
        // an alternative ref is only allowed together with its ref
        Check.isTrue(oldRef != null || oldAlt == null);
        // Valid combinations for each side are both ids set, ref only, or neither. For example, a
        // null newRef with a non-null newAlt fails this check.
        Check.isTrue(newRef != null || newAlt == null);

        this.oldRef = oldRef;
        this.oldAlt = oldAlt;
        this.oldRange = oldRange;
        this.newRef = newRef;
        this.newAlt = newAlt;
        this.newRange = newRange;
        this.repo = repo;
        this.context = context;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public String toString() {
        // The output is repo, then target, oldRef and newRef, each preceded by a space and an
        // apostrophe. A null id prints as the text null through StringBuilder.append.
        StringBuilder builder = new StringBuilder();
        builder.append(this.repo);
        builder.append(" '");
        builder.append(this.target);
        builder.append(" '");
        builder.append(this.oldRef);
        builder.append(" '");
        builder.append(this.newRef);
        return builder.toString();
    }

    public @NotNull FileStatus getTarget() {
        return this.target;
    }

    public @NotNull RelativePath getRepo() {
        return this.repo;
    }

    public @NotNull FileType getContext() {
        return this.context;
    }

    public @Nullable CommitId getOldAlt() {
        return this.oldAlt;
    }

    public @NotNull FileModeType getOldRange() {
        return this.oldRange;
    }

    public @Nullable CommitId getNewRef() {
        return this.newRef;
    }

    public @Nullable CommitId getNewAlt() {
        return this.newAlt;
    }

    public @NotNull FileModeType getNewRange() {
        return this.newRange;
    }

    public @Nullable RenameEntry getExtra() {
        return this.extra;
    }
}
