package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The agent view's filter as the layout holds it now. */
final class AgentFilterSource implements ViewFilter {
    private final ViewLayout layout;

    AgentFilterSource(@NotNull ViewLayout layout) {
        this.layout = layout;
    }

    @Nullable
    @Override
    public Action get() {
        // the adapter of the layout's agent filter
        return new ItemProviderAdapter(layout).getCurrentItem();
    }
}
