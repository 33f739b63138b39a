package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** One shown content of a conversation view: a new id each time the view switches content, the kind, and the shown conversation id. */
public record ContentStatus(long id, @NotNull ContentState state, @Nullable String sessionId) {
}
