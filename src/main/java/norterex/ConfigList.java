package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An ordered list of settings nodes under one key of an {@link AgentEnvironment}. */
public final class ConfigList {
    private final List<AgentEnvironment> items = new ArrayList<>();

    public synchronized @NotNull List<AgentEnvironment> getItems() {
        return List.copyOf(items);
    }

    public synchronized void setItems(@NotNull List<AgentEnvironment> newItems) {
        items.clear();
        items.addAll(newItems);
    }

    /** Appends a new empty node and returns it. */
    public synchronized @NotNull AgentEnvironment add() {
        AgentEnvironment item = new AgentEnvironment();
        items.add(item);
        return item;
    }

    public synchronized void add(int index, @NotNull AgentEnvironment item) {
        items.add(index, item);
    }

    /** The first node the filter accepts, else a new node, set up by the initializer and appended. */
    public synchronized @NotNull AgentEnvironment findOrAdd(@NotNull Predicate<AgentEnvironment> filter, @NotNull Consumer<AgentEnvironment> initializer) {
        for (AgentEnvironment item : items) {
            if (filter.test(item)) {
                return item;
            }
        }
        AgentEnvironment item = new AgentEnvironment();
        initializer.accept(item);
        items.add(item);
        return item;
    }

    public synchronized void remove(@NotNull AgentEnvironment item) {
        items.remove(item);
    }

    public synchronized void removeIf(@NotNull Predicate<AgentEnvironment> filter) {
        items.removeIf(filter);
    }

    public synchronized boolean isEmpty() {
        return items.isEmpty();
    }

    public void forEach(@NotNull Consumer<AgentEnvironment> action) {
        getItems().forEach(action);
    }

    /** The first node whose string value under the key equals the given value. */
    public @Nullable AgentEnvironment find(@NotNull String key, @Nullable String value) {
        for (AgentEnvironment item : getItems()) {
            if (Objects.equals(item.getString(key, null), value)) {
                return item;
            }
        }
        return null;
    }
}
