/*
 * Exposes a non-null string id, which lookups compare to find an agent.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface Identified {
    @NotNull
    String getId();
}
