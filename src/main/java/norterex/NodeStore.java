package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;

/**
 * Settings nodes kept as one list under a key of a settings file's node (the saved main windows); writing replaces the
 * whole list as a batch of that node, so the file is written. Until the stored nodes have been read, writes are
 * ignored, so that saving can't drop what was not loaded yet.
 */
public final class NodeStore {
    @NotNull
    private final AgentEnvironment node;
    @NotNull
    private final String key;
    private boolean loaded;

    public NodeStore(@NotNull AgentEnvironment node, @NotNull String key) {
        this.node = node;
        this.key = key;
    }

    @NotNull
    public List<AgentEnvironment> getNodes() {
        final ConfigList list = node.getList(key);
        return list != null ? list.getItems() : List.of();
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
            final AgentEnvironment entry = new AgentEnvironment();
            writer.accept(item, entry);
            nodes.add(entry);
        }
        node.batch(() -> {
            node.getOrCreateList(key).setItems(nodes);
            return null;
        });
    }
}
