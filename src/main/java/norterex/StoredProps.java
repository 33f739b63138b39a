/*
 * Reads and writes repository properties in git config, splitting each key at its first dot into
 * section and name with no subsection.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A repository's own properties (PropertyKeys), kept as "section.name" keys in its git config. */
final class StoredProps {
    @NotNull
    private final Repository config;

    StoredProps(@NotNull Repository config) {
        this.config = config;
    }

    @Nullable
    String get(@NotNull String key) {
        // Thus "a.b.c" maps to section "a", name "b.c"; a key without a dot makes substring throw.
        final int dot = key.indexOf('.');
        return config.getString(key.substring(0, dot), null, key.substring(dot + 1));
    }

    void put(@NotNull String key, @NotNull String value) {
        final int dot = key.indexOf('.');
        config.setValues(key.substring(0, dot), null, key.substring(dot + 1), List.of(value));
    }
}
