/*
 * Lookup over one agent: getAll returns a one-element list, and findById compares the trimmed
 * query with the agent's id, ignoring case.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class SingleAgentLookup implements AgentLookup {
    final Identified agent;

    SingleAgentLookup(Identified agent) {
        this.agent = agent;
    }

    @Override
    @NotNull
    public List<Identified> getAll() {
        return List.of(this.agent);
    }

    @Override
    @Nullable
    public Identified findById(@Nullable String id) {
        // For example, the id " Foo " finds an agent whose id is "foo"; a null id gives null.
        return id != null && this.agent.getId().equalsIgnoreCase(id.trim()) ? this.agent : null;
    }
}
