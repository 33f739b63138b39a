package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An AI worker that acts on a repository's state: it offers its action, makes its task and starts on a new state. */
public interface ActionHandler {
    @NotNull
    Task createTask();

    void initiate(@Nullable RewordState newState, @Nullable ApiKeyProvider apiKeyProvider, @NotNull ActionList2 actions, @NotNull String actionText);

    void describeState(@NotNull ActionList2 actions, @NotNull String actionText);

    void handleEvent(@NotNull ActionSink sink);
}
