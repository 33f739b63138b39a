/*
 * Agent state that adds a repository handle and a raw set of items to AgentBaseState.
 */
package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface AgentSessionState extends AgentBaseState {

    @NotNull
    RepositoryHandle getRepository();

    @NotNull Set getItems();
}
