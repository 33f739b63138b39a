package norterex;

import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An external tool as tools.yml keeps it: a command the window's tool menu runs for the selected files or
 * directories, with its label, the file names it is offered for, and an optional question asked first.
 */
public final class Tool {
    /** The path of the selected file or directory. */
    public static final SettingKey DIR_SETTING = new SettingKey("filePath", "File Path");
    /** The path the Linux file managers' reveal tools pass: the selected file's, like {@link #DIR_SETTING}. */
    public static final SettingKey SMART_GIT_DIR_SETTING = DIR_SETTING;
    public static final SettingKey FILE_URI_SETTING = new SettingKey("fileUri", "File URI");
    public static final SettingKey COMMIT_SETTING = new SettingKey("commit", "Commit");
    // the places of git and of the program (ToolConfig's gitExecutable, gitInstallation, norteRexInstallation)
    static final SettingKey GIT_SETTING = new SettingKey("git", "Git Executable");
    static final SettingKey GIT_DIR_SETTING = new SettingKey("gitDir", "Git Installation");
    static final SettingKey INSTALLATION_SETTING = new SettingKey("norteRexDir", "NorteRex Installation");

    /** Makes the tool an entry of tools.yml describes; null for an entry with no program. */
    public static final Function<AgentEnvironment, Tool> READER = entry -> {
        final String program = entry.getString("program", null);
        if (program == null) {
            return null;
        }
        final Tool tool = new Tool(entry.getString("id", null), entry.getString("label", ""),
                                   new Command(program, entry.getString("arguments", "")));
        tool.enabled = entry.getBoolean("enabled", true);
        tool.filter = entry.getString("filter", "*");
        tool.target = readTarget(entry.getString("target", null));
        tool.autoClose = entry.getBoolean("autoClose", true);
        tool.prompt = entry.getString("prompt", null);
        return tool;
    };

    @Nullable
    private String id;
    @NotNull
    private final String label;
    @NotNull
    private final Command command;
    private boolean enabled = true;
    @NotNull
    private String filter = "*";
    @NotNull
    private ToolTarget target = ToolTarget.FILE;
    private boolean autoClose = true;
    @Nullable
    private String prompt;

    private Tool(@Nullable String id, @NotNull String label, @NotNull Command command) {
        this.id = id;
        this.label = label;
        this.command = command;
    }

    /** A tool known by its id, so that the program can tell its own default tools apart from the user's. */
    @NotNull
    public static Tool create(@NotNull String id, @NotNull String label, @NotNull String program, @NotNull String arguments) {
        return new Tool(id, label, new Command(program, arguments));
    }

    /** The tool every platform has: git itself run in the selected directory (its arguments are the user's to set). */
    @NotNull
    public static Tool createDefault() {
        final Tool tool = new Tool("gitCommand", "Git Command", new Command(GIT_SETTING.getValue(), ""));
        tool.enabled = false;
        tool.target = ToolTarget.DIR;
        return tool;
    }

    /** The variables a tool's command may use. */
    @NotNull
    public static List<SettingKey> allSettings() {
        return List.of(DIR_SETTING, FILE_URI_SETTING, COMMIT_SETTING, GIT_SETTING, GIT_DIR_SETTING, INSTALLATION_SETTING);
    }

    /** Writes the tool as an entry of tools.yml. */
    public void writeTo(@NotNull AgentEnvironment entry) {
        if (id != null) {
            entry.setString("id", id);
        }
        entry.setString("label", label);
        entry.setString("program", command.getProgram());
        entry.setString("arguments", command.getArguments());
        entry.setBoolean("enabled", enabled);
        entry.setString("filter", filter);
        entry.setString("target", target.name());
        entry.setBoolean("autoClose", autoClose);
        if (prompt != null) {
            entry.setString("prompt", prompt);
        }
    }

    @Nullable
    public String getId() {
        return id;
    }

    public void setId(@Nullable String id) {
        this.id = id;
    }

    @NotNull
    public String getLabel() {
        return label;
    }

    @NotNull
    public Command getCommand() {
        return command;
    }

    /** The question asked before the tool runs, or null. */
    @Nullable
    public String getPrompt() {
        return prompt;
    }

    @NotNull
    public Tool setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /** The file names the tool is offered for: wildcard patterns (* and ?) separated by spaces or semicolons. */
    @NotNull
    public Tool setFilter(@NotNull String filter) {
        this.filter = filter;
        return this;
    }

    @NotNull
    public Tool setTarget(@NotNull ToolTarget target) {
        this.target = target;
        return this;
    }

    /** Whether the tool's output window closes by itself when the tool ends. */
    @NotNull
    public Tool setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
        return this;
    }

    public boolean isAutoClose() {
        return autoClose;
    }

    /** Whether the tool is offered at all: it is enabled and has a program. */
    public boolean isActive() {
        return enabled && !command.getProgram().isBlank();
    }

    /**
     * Whether the tool is offered for the selected file or directory of the name (case as {@link NameUtils#normalizeCase}
     * makes it).
     */
    public boolean matches(@NotNull String name, boolean directory) {
        if (target != ToolTarget.BOTH && (target == ToolTarget.DIR) != directory) {
            return false;
        }
        for (String pattern : filter.split("[\\s;]+")) {
            if (!pattern.isEmpty() && toRegex(NameUtils.normalizeCase(pattern)).matcher(name).matches()) {
                return true;
            }
        }
        return false;
    }

    @NotNull
    private static Pattern toRegex(@NotNull String wildcard) {
        final StringBuilder regex = new StringBuilder();
        for (char c : wildcard.toCharArray()) {
            switch (c) {
                case '*' -> regex.append(".*");
                case '?' -> regex.append('.');
                default -> regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    @NotNull
    private static ToolTarget readTarget(@Nullable String name) {
        for (ToolTarget value : ToolTarget.values()) {
            if (value.name().equals(name)) {
                return value;
            }
        }
        return ToolTarget.FILE;
    }

    @Override
    public String toString() {
        return label + " (" + (id != null ? id + ": " : "") + command + ")";
    }
}
