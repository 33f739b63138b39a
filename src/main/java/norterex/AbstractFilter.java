/*
 * Base for filters that decide, object by object, whether each one is selected.
 */
package norterex;

/** Selects objects. */
public abstract class AbstractFilter {
    protected abstract boolean accepts(Object object);
}
