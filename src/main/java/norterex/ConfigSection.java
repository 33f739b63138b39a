package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The list of entries a settings node keeps under one key, read and written as objects (e.g. tools.yml's tools). */
public final class ConfigSection {
    @NotNull
    private final AgentEnvironment node;
    @NotNull
    private final String key;

    public ConfigSection(@NotNull AgentEnvironment node, @NotNull String key) {
        this.node = node;
        this.key = key;
    }

    /** The node's section under the key, or null if the node has no list there. */
    @Nullable
    public static ConfigSection get(@NotNull AgentEnvironment node, @NotNull String key) {
        return node.getList(key) != null ? new ConfigSection(node, key) : null;
    }

    /** An object for each entry the reader can make one of (it answers null for the others). */
    @NotNull
    public List readList(@NotNull Function<AgentEnvironment, ?> reader) {
        final List result = new ArrayList();
        final ConfigList list = node.getList(key);
        if (list != null) {
            for (AgentEnvironment entry : list.getItems()) {
                final Object item = reader.apply(entry);
                if (item != null) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /** Replaces the entries by one for each item, filled by the writer. */
    public void writeList(@NotNull List items, @NotNull BiConsumer<Object, AgentEnvironment> writer) {
        final List<AgentEnvironment> entries = new ArrayList<>();
        for (Object item : items) {
            final AgentEnvironment entry = new AgentEnvironment();
            writer.accept(item, entry);
            entries.add(entry);
        }
        node.batch(() -> {
            node.getOrCreateList(key).setItems(entries);
            return null;
        });
    }
}
