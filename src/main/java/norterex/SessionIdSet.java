package norterex;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** The keys of the selected conversation rows, to tell when the selection really changed. */
final class SessionIdSet {
    private @NotNull Set<ConversationSelection> ids = Set.of();

    void setIds(@NotNull List<?> rows) {
        ids = keysOf(rows);
    }

    /** Takes the rows' keys; whether they differ from the ones held. */
    boolean updateIds(@NotNull List<?> rows) {
        Set<ConversationSelection> newIds = keysOf(rows);
        if (newIds.equals(ids)) {
            return false;
        }
        ids = newIds;
        return true;
    }

    private static @NotNull Set<ConversationSelection> keysOf(@NotNull List<?> rows) {
        Set<ConversationSelection> keys = new LinkedHashSet<>();
        for (Object row : rows) {
            keys.add(((ConversationSelector) row).selection());
        }
        return keys;
    }
}
