/*
 * Passes the first and second row sizes through from the delegate unchanged and, only when the
 * trace flag given at construction is true, logs each row with its size at debug level.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** Row sizes that are logged when tracing is on. */
class TracedRowSizes extends DelegatingRowSizes {
    private static final Logger LOG = LoggerFactory.getLogger("norterex.log.graph.rowSizes");
    /**
     * Fixed at construction, so turning tracing on or off needs a new wrapper.
     */
    private final boolean trace;

    TracedRowSizes(@NotNull RowSizes delegate, boolean trace) {
        super(delegate);
        this.trace = trace;
    }

    @Override
    public Integer getFirstSize(Object row) {
        Integer size = super.getFirstSize(row);
        if (trace) {
            // Logs the value after the delegate returns it, so a null size is logged as null.
            LOG.debug("first size of " + row + ": " + size);
        }
        return size;
    }

    @Override
    public Integer getSecondSize(Object row) {
        Integer size = super.getSecondSize(row);
        if (trace) {
            LOG.debug("second size of " + row + ": " + size);
        }
        return size;
    }
}
