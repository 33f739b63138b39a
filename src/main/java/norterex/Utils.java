package norterex;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tracing of the attribute evaluation of a path.
 */
final class Utils {
    private static final Logger LOG = LoggerFactory.getLogger("norterex.attributes");

    private Utils() {
    }

    static void trace(@Nullable RelativePath path, @NotNull Supplier<String> message) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(path + ": " + message.get());
        }
    }
}
