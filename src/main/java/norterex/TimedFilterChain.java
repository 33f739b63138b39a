package norterex;

/**
 * A filter chain that measures the time it spends on working-tree state.
 */
abstract class TimedFilterChain implements FilterChain {
    abstract long getWorktreeMillis();
}
