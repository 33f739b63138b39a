/*
 * Looks up agents by id; the static map factory checks that its agent is non-null, then wraps it
 * in a lookup that covers only that agent.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AgentLookup {
    @NotNull
    List<Identified> getAll();

    @Nullable
    Identified findById(@Nullable String id);

    @NotNull
    static AgentLookup map(@NotNull Identified agent) {
        Check.nonNull(agent);
        return new SingleAgentLookup(agent);
    }
}
