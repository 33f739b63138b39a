package norterex;

import com.miratra.q.core.prop.Property;

/** A property with no key and no value. */
final class EmptyProperty implements Property {
}
