/*
 * Notified with the nodes whose expansion changed; expandNode treats a true result as a change.
 */
package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface ExpansionListener {
    boolean expansionChanged(@NotNull Set nodes, boolean expanded);
}
