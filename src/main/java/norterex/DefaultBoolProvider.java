package norterex;

import com.miratra.q.core.prop.BooleanProvider;

/**
 * By default, objects missing from a partial clone are fetched.
 */
final class DefaultBoolProvider implements BooleanProvider {
    @Override
    public boolean get() {
        return true;
    }
}
