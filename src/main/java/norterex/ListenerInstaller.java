package norterex;

import org.jetbrains.annotations.NotNull;

/** Installs a menu's actions and listeners on the sink registry of a window (see MainMenuBuilder.createActionListener). */
@FunctionalInterface
public interface ListenerInstaller {
    void install(@NotNull SinkRegistry registry);
}
