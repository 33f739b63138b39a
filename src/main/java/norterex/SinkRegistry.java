package norterex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The action sinks a window's menus are shown in, and the contexts their actions are found in by id: a listener hears
 * of every sink added (those added before it too).
 */
public final class SinkRegistry implements MenuContext {
    private final Map<Event2, MenuContext> contexts = new LinkedHashMap<>();
    private final List<ActionSink> sinks = new ArrayList<>();
    private final List<Consumer<ActionSink>> sinkListeners = new ArrayList<>();

    /** The action of the id is the one the context finds for it. */
    public void bind(@NotNull Event2 id, @NotNull MenuContext context) {
        contexts.put(id, context);
    }

    @Override
    @Nullable
    public Action2 getAction(@NotNull Event2 id) {
        final MenuContext context = contexts.get(id);
        return context != null ? context.getAction(id) : null;
    }

    public void addSink(@NotNull ActionSink sink) {
        sinks.add(sink);
        for (Consumer<ActionSink> listener : List.copyOf(sinkListeners)) {
            listener.accept(sink);
        }
    }

    public void addSinkListener(@NotNull Consumer<ActionSink> listener) {
        sinkListeners.add(listener);
        for (ActionSink sink : List.copyOf(sinks)) {
            listener.accept(sink);
        }
    }
}
