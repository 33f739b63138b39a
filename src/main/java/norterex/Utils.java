/*
 * Writes attribute-evaluation trace lines to the "norterex.attributes" logger and holds the UTF-8
 * charset constant the package's code can share.
 */
package norterex;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tracing of the attribute evaluation of a path.
 */
final class Utils {
    private static final Logger LOG = LoggerFactory.getLogger("norterex.attributes");
    static final java.nio.charset.Charset CHARSET = java.nio.charset.StandardCharsets.UTF_8;

    private Utils() {
    }

    static void trace(@Nullable RelativePath path, @NotNull Supplier<String> message) {
        // The supplier runs only when trace logging is on, so building the message costs nothing
        // otherwise; a null path prints as "null".
        if (LOG.isTraceEnabled()) {
            LOG.trace(path + ": " + message.get());
        }
    }
}
