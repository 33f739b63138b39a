package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The follow-up of an update that put a graph's rows into the table (the owner refreshes its filter panels and
 * details for the new graph); Context.update reports the update as done in place when it answers true.
 */
public interface ExpansionPolicy {
    boolean rowsInstalled(@NotNull RepositoryContext table);
}
