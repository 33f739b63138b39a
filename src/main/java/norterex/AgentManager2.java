/*
 * Declares per-agent operations for registering configs, loading environment entries, resolving
 * paths and listing agents, sessions, history and files. Two default methods supply behaviour:
 * argument normalization through Strings.nullIfBlank, and session creation that builds an
 * AgentSession bound to this manager.
 */
package norterex;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AgentManager2 {
    void register(@NotNull Identified agent, @NotNull AgentConfig2 config);

    @NotNull
    AgentEnvironment loadConfig(@NotNull Identified agent, @NotNull AgentEnvironment entries);

    @NotNull
    Path resolvePath(@NotNull Identified agent, @NotNull Path path);

    @NotNull
    List<String> getAgents(@NotNull Identified agent);

    @NotNull
    List<String> getSessions(@NotNull Identified agent);

    @NotNull
    List<Integer> getHistory(@NotNull Identified agent);

    @Nullable
    String getValue(@NotNull Identified agent, @Nullable String value);

    void setFlags(@NotNull Identified agent, @NotNull Set<String> flags);

    @NotNull
    List<ModelEntry> getFiles(@NotNull Identified agent);

    /**
     * The agent argument is ignored; the result depends only on the arguments string.
     */
    @Nullable
    default String normalize2(@NotNull Identified agent, @Nullable String arguments) {
        return Strings.nullIfBlank(arguments);
    }

    
    /**
     * The manager passes itself to the session as its normalizer.
     */
    @NotNull
    default AgentConfig2 createSession(@NotNull Identified agent, @NotNull AgentEnvironment entries, @NotNull Path base) {
        return new AgentSession(agent, this, entries, base);
    }
}
