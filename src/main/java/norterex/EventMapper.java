/*
 * Maps an agent to the registry stored in each run snapshot.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface EventMapper {
    @NotNull AgentRegistry map(@NotNull Identified agent);
}
