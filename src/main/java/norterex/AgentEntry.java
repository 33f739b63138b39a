/*
 * Wraps one agent backend under five role types and hands each role out through its own getter.
 * The of factory takes a single object that implements all five roles and stores it in every
 * field, so after of each getter returns that same object seen through a different type.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** One agent backend of the registry, seen through each of the roles it plays. */
final class AgentEntry {
    private final @NotNull Identified agent;
    private final @NotNull AgentManager2 manager;
    private final @NotNull AgentSessionOperations sessions;
    private final @NotNull AgentFileStore store;
    private final @NotNull EventMapper mapper;

    private AgentEntry(@NotNull Identified agent, @NotNull AgentManager2 manager, @NotNull AgentSessionOperations sessions,
                       @NotNull AgentFileStore store, @NotNull EventMapper mapper) {
        this.agent = agent;
        this.manager = manager;
        this.sessions = sessions;
        this.store = store;
        this.mapper = mapper;
    }

    static <T extends Identified & AgentManager2 & AgentSessionOperations & AgentFileStore & EventMapper> @NotNull AgentEntry of(@NotNull T agent) {
        return new AgentEntry(agent, agent, agent, agent, agent);
    }

    @NotNull Identified getAgent() {
        return agent;
    }

    @NotNull AgentManager2 getManager() {
        return manager;
    }

    @NotNull AgentSessionOperations getSessions() {
        return sessions;
    }

    @NotNull AgentFileStore getStore() {
        return store;
    }

    @NotNull AgentRegistry getRegistry() {
        // Computed anew on each call by passing the agent to the mapper, so no registry is kept
        // here; after of, the agent maps itself.
        return mapper.map(agent);
    }
}
