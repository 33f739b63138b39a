package norterex;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A setting entered in a preferences field is not valid; the message says why, the details how to fix it. */
public class ConfigException extends RuntimeException {
    @Nullable
    private final Control control;
    @NotNull
    private final String id;
    @Nullable
    private final String details;

    public ConfigException(@Nullable Control control, @NotNull String id, @NotNull String message, @Nullable String details) {
        super(message);
        this.control = control;
        this.id = id;
        this.details = details;
    }
}
