package norterex;

import org.jetbrains.annotations.Nullable;

/** The repository a log view shows: its log cache and roots, and the snapshot of its state; read them together under its lock. */
public interface GraphRepository extends NodeCacheHolder {
    @Nullable
    GraphSnapshot getSnapshot();
}
