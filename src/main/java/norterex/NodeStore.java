package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;

/**
 * Settings nodes kept as one list (the saved main windows); writing replaces the whole list. Until the stored nodes
 * have been read, writes are ignored, so that saving can't drop what was not loaded yet.
 */
public final class NodeStore {
    @NotNull
    private final ConfigList list;
    private boolean loaded;

    public NodeStore(@NotNull ConfigList list) {
        this.list = list;
    }

    @NotNull
    public List<AgentEnvironment> getNodes() {
        return list.getItems();
    }

    public void markLoaded() {
        loaded = true;
    }

    /** Replaces the stored nodes by one node per item, filled by the writer. */
    public <T> void write(@NotNull Collection<T> items, @NotNull BiConsumer<T, AgentEnvironment> writer) {
        if (!loaded) {
            return;
        }
        final List<AgentEnvironment> nodes = new ArrayList<>();
        for (T item : items) {
            final AgentEnvironment node = new AgentEnvironment();
            writer.accept(item, node);
            nodes.add(node);
        }
        list.setItems(nodes);
    }
}
