package norterex;

import org.jetbrains.annotations.NotNull;

/** A variable of an external tool's command line, written as {@code ${id}} (ToolConfig's git/gitDir/norteRexDir). */
public final class SettingKey {
    @NotNull
    private final String id;
    @NotNull
    final String label;

    public SettingKey(@NotNull String id, @NotNull String label) {
        this.id = id;
        this.label = label;
    }

    @NotNull
    public String getId() {
        return id;
    }

    /** The variable as a command line holds it. */
    @NotNull
    public String getValue() {
        return "${" + id + "}";
    }
}
