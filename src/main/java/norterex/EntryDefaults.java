/*
 * Holds one shared, immutable, raw-typed empty list as a constant.
 */
package norterex;

import java.util.List;

final class EntryDefaults {
    static final List NO_MEMBERS = List.of();

    private EntryDefaults() {
    }
}
