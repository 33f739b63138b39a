package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A log entry that stands for several member entries.
 */
public interface CompositeEntry {
    @NotNull
    List getMembers();
}
