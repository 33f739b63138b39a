package norterex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The messages last entered in the program's message fields, newest first, kept in the UI state. */
public final class MessageHistory {
    private static final int SIZE = 10;
    // between two messages in the stored value
    private static final String SEPARATOR = "\u0000";

    @NotNull
    private final ConfigStore store;
    @NotNull
    private final String key;

    MessageHistory(@NotNull ConfigStore store, @NotNull String key) {
        this.store = store;
        this.key = key;
    }

    @NotNull
    public List<String> getMessages() {
        final String value = store.getString(key, "");
        return value.isEmpty() ? List.of() : Arrays.asList(value.split(SEPARATOR));
    }

    /** Puts the message first; an older equal entry goes, and the oldest beyond the history's size. */
    public void add(@NotNull String message) {
        if (message.isBlank()) {
            return;
        }
        final List<String> messages = new ArrayList<>(getMessages());
        messages.remove(message);
        messages.addFirst(message);
        store.setString(key, String.join(SEPARATOR, messages.subList(0, Math.min(SIZE, messages.size()))));
    }
}
