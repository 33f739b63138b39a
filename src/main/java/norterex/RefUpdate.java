package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RefUpdate {
    private final @Nullable RefState oldRef;
    private final @Nullable RefState oldAlt;
    private final @NotNull CommitRange oldRange;
    private final @Nullable RefState newRef;
    private final @Nullable RefState newAlt;
    private final @NotNull CommitRange newRange;
    private final RelativePath repo;
    private final RefContext context;
    private final RefTarget target;
    private final UpdateDetails extra;

    public RefUpdate(@Nullable RefState oldRef,
                     @Nullable RefState oldAlt,
                     @NotNull CommitRange oldRange,
                     @Nullable RefState newRef,
                     @Nullable RefState newAlt,
                     @NotNull CommitRange newRange,
                     @NotNull RelativePath repo,
                     RefContext context,
                     @NotNull RefTarget target,
                     @Nullable UpdateDetails extra) {
        // an alternative ref is only allowed together with its ref
        Check.isTrue(oldRef != null || oldAlt == null);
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

    public @NotNull RefTarget getTarget() {
        return this.target;
    }

    public @NotNull RelativePath getRepo() {
        return this.repo;
    }

    public @NotNull RefContext getContext() {
        return this.context;
    }

    public @Nullable RefState getOldAlt() {
        return this.oldAlt;
    }

    public @NotNull CommitRange getOldRange() {
        return this.oldRange;
    }

    public @Nullable RefState getNewRef() {
        return this.newRef;
    }

    public @Nullable RefState getNewAlt() {
        return this.newAlt;
    }

    public @NotNull CommitRange getNewRange() {
        return this.newRange;
    }

    public @Nullable UpdateDetails getExtra() {
        return this.extra;
    }
}
