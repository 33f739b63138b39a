package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Takes the action registry and tools of a main window that closes: the last one closed is the one the application's events were attached to. */
public final class EventDispatcher {
    @Nullable
    private ActionRegistry registry;
    @Nullable
    private ToolCache<?> tools;
    @Nullable
    private Tab window;

    public void attach(@NotNull ActionRegistry registry, @NotNull ToolCache<?> tools, @NotNull Tab window) {
        Cleanup.assertEdt();
        this.registry = registry;
        this.tools = tools;
        this.window = window;
    }
}
