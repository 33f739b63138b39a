package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The external programs the application starts for a file, as the Preferences' "Merge Tools" and "External Tools"
 * pages configure them ("tools.&lt;kind&gt;": a command line with "${file}" for the file): the merge program, the
 * text editor.
 */
public final class ToolLauncher {
    static final String MERGE = "merge";
    static final String EDITOR = "editor";

    @NotNull
    private final SettingsGroup commands;

    ToolLauncher(@NotNull UserConfigStore store) {
        this.commands = new SettingsGroup(store, "tools");
    }

    /** The command line for that kind of program, or null if none is configured. */
    @Nullable
    public String getCommand(@NotNull String kind) {
        return commands.getString(kind);
    }

    public void setCommand(@NotNull String kind, @Nullable String commandLine) {
        commands.setString(kind, commandLine != null ? commandLine.trim() : null);
    }
}
