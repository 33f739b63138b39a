package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A tag as the refs tree shows it: an annotated tag also has its message. */
public class TaggedItem extends RefItem {
    private final @Nullable String tagMessage;

    public TaggedItem(@NotNull BranchRef2 ref, @Nullable CommitInfo commit, @Nullable String tagMessage) {
        super(ref, commit, null);
        this.tagMessage = tagMessage;
    }

    public @Nullable String getTagMessage() {
        return tagMessage;
    }
}
