package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** A commit of a rewrite: its new message's parts, none to keep its message. */
public record CommitItem(@NotNull CommitId id, @NotNull List<MessageLine> lines) {
    @NotNull
    public static CommitItem of(@NotNull CommitId id, @NotNull List<MessageLine> lines) {
        return new CommitItem(id, List.copyOf(lines));
    }
}
