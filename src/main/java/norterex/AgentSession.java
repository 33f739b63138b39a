/*
 * Holds an agent's argument strings for new runs and for resumed runs on top of the base config,
 * reads them from environment entries and writes changes back to settings. The "arguments" entry
 * is the fallback when "newArguments" is absent. An installed session needs a usable base config
 * and non-blank arguments for both run modes.
 */
package norterex;

import java.nio.file.Path;
import java.text.ParseException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AgentSession extends AgentConfig2 {
    @Nullable
    private String newArguments;
    @Nullable
    private String resumeArguments;

    public AgentSession(@NotNull Identified agent, @NotNull AgentManager2 normalizer, @NotNull AgentEnvironment entries, @NotNull Path base) {
        // hasLaunchInfo is static because it runs inside the super call, before any instance field
        // is set; it repeats the field reads below.
        super(agent, normalizer, entries, base, hasLaunchInfo(entries));
        // Blank values are stored as null, and the getters turn null back into an empty string.
        this.newArguments = Strings.nullIfBlank(entries.getString("newArguments", entries.getString("arguments", null)));
        this.resumeArguments = Strings.nullIfBlank(entries.getString("resumeArguments", null));
    }

    @Override
    public boolean isInstalled() {
        return this.isUsable() && this.hasArguments(RunMode.NEW) && this.hasArguments(RunMode.RESUME);
    }

    @Override
    @NotNull
    public String getNewArguments() {
        return Strings.orEmpty(this.newArguments);
    }

    /**
     * Settings are written only when the normalized value differs, so repeating the current value,
     * or passing another blank form when null is stored, causes no write.
     */
    public void setNewArguments(@Nullable String arguments) {
        String trimmed = Strings.nullIfBlank(arguments);
        if (!Objects.equals(this.newArguments, trimmed)) {
            this.newArguments = trimmed;
            SettingsAccess.set("newArguments", trimmed, this.settings);
        }

    }

    @Override
    @NotNull
    public String getResumeArguments() {
        return Strings.orEmpty(this.resumeArguments);
    }

    public void setResumeArguments(@Nullable String arguments) {
        String trimmed = Strings.nullIfBlank(arguments);
        if (!Objects.equals(this.resumeArguments, trimmed)) {
            this.resumeArguments = trimmed;
            SettingsAccess.set("resumeArguments", trimmed, this.settings);
        }

    }

    @Override
    public boolean hasArguments(@NotNull RunMode mode) {
        // Both getters return an empty string for a missing value, so this never sees null.
        return !this.getArgumentsFor(mode).isBlank();
    }

    @Override
    public boolean usesExecutionBranch(@NotNull RunMode mode) throws ParseException {
        return JsonUtils.parse(this.getArgumentsFor(mode)).contains("agentExecutionBranch");
    }

    @NotNull
    private String getArgumentsFor(@NotNull RunMode mode) {
        return switch (mode) {
            case NEW -> this.getNewArguments();
            case RESUME -> this.getResumeArguments();
        };
    }

    /**
     * True when any of the executable path, new-run arguments or resume arguments is present.
     */
    private static boolean hasLaunchInfo(@NotNull AgentEnvironment entries) {
        Path executable = SettingsAccess.getPath("executable", entries);
        String newArguments = Strings.nullIfBlank(entries.getString("newArguments", entries.getString("arguments", null)));
        String resumeArguments = Strings.nullIfBlank(entries.getString("resumeArguments", null));
        return executable != null || newArguments != null || resumeArguments != null;
    }
}
