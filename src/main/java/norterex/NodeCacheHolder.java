package norterex;

import org.jetbrains.annotations.Nullable;

/** A repository's log cache and the roots its log is built from; read both under the holder's lock. */
public interface NodeCacheHolder extends NodeCacheProvider {
    @Nullable
    LogRoots getLogRoots();
}
