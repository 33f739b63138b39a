/*
 * Pairs a key with a version. sameKey compares only the keys, using equals, and returns false when
 * either value is null, so two null values never match.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class KeyedValue {
    final Object key;
    final int version;

    public static boolean sameKey(@Nullable KeyedValue first, @Nullable KeyedValue second) {
        if (first == null || second == null) {
            return false;
        }

        return Objects.equals(first.key, second.key);
    }

    protected KeyedValue(Object key, int version) {
        this.key = key;
        this.version = version;
    }
}
