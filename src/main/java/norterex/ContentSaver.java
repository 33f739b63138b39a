/*
 * Declares a source that yields keyed values one at a time from a repository location, continuing
 * from an optional pointer.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ContentSaver {
    TreeKey getContentKey();

    @Nullable
    KeyedValue loadNext(@NotNull Repository7 location, @Nullable KeyedValue pointer) throws IOException
            , CancellationException2;
}
