package norterex;

import org.jetbrains.annotations.NotNull;

/** Hears an external tool's command chosen to run. */
interface CommandListener {
    void onEvent(@NotNull Command command);
}
