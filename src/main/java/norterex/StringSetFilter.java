/*
 * Filter that accepts an object exactly when, cast to String, it is contained in the given set.
 */
package norterex;

import java.util.Set;

class StringSetFilter extends AbstractFilter {
    final Set allowed;

    StringSetFilter(final FilterOwner owner, final Set set) {
        allowed = set;
    }

    protected boolean containsName(final String name) {
        return allowed.contains(name);
    }

    @Override
    protected boolean accepts(final Object object) {
        return containsName((String) object);
    }
}
