package norterex;

import org.jetbrains.annotations.NotNull;

/** Delivers setting changes to the listeners subscribed to a topic. */
public interface EventBus {
    void subscribe(@NotNull String topic, @NotNull SettingsListener listener);

    void unsubscribe(@NotNull SettingsListener listener);
}
