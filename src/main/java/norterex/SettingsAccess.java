/*
 * Static helpers that read and write typed values on an AgentEnvironment node: strings, paths,
 * named constants, booleans, integers, and lists of strings or paths stored as items with one key
 * each. Each setter that takes a nullable value removes the key on null, so a later read sees no
 * value rather than an empty one. The list writers empty the list before adding, so each store
 * replaces the earlier contents.
 */
package norterex;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Typed reads and writes of settings node values; writing {@code null} removes the value. */
public final class SettingsAccess {
    private SettingsAccess() {
    }

    public static @Nullable String get(@NotNull String key, @NotNull AgentEnvironment node) {
        return node.getString(key, null);
    }

    public static void set(@NotNull String key, @Nullable String value, @NotNull AgentEnvironment node) {
        setString(key, value, node);
    }

    public static void setString(@NotNull String key, @Nullable String value, @NotNull AgentEnvironment node) {
        if (value == null) {
            node.remove(key);
        } else {
            node.setString(key, value);
        }
    }

    public static @Nullable Path getPath(@NotNull String key, @NotNull AgentEnvironment node) {
        String value = node.getString(key, null);
        // A missing or blank value gives null, and so does text Path.of rejects; the
        // InvalidPathException never reaches the caller.
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return Path.of(value);
        } catch (InvalidPathException e) {
            return null;
        }
    }

    public static void setPath(@NotNull String key, @Nullable Path value, @NotNull AgentEnvironment node) {
        setString(key, value != null ? value.toString() : null, node);
    }

    /** The constant of the type stored by its name under the key, or the default. */
    public static @NotNull NamedEnum read(@NotNull String key, @NotNull NamedEnum defaultValue,
                                          @NotNull Class<? extends NamedEnum> type, @NotNull AgentEnvironment node) {
        String name = node.getString(key, null);
        // getFields lists only public fields; a public static field of exactly this type counts as
        // a constant, and the first whose getName equals the stored name is returned. A missing
        // key gives a null name, which matches no constant, so the default comes back.
        for (Field field : type.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                try {
                    NamedEnum value = (NamedEnum) field.get(null);
                    if (value.getName().equals(name)) {
                        return value;
                    }
                } catch (IllegalAccessException e) {
                    // An access failure becomes an unchecked exception instead of falling back to
                    // the default.
                    throw new IllegalStateException(e);
                }
            }
        }
        return defaultValue;
    }

    public static void write(@NotNull String key, @NotNull NamedEnum value, @NotNull AgentEnvironment node) {
        node.setString(key, value.getName());
    }

    public static @Nullable Boolean readBoolean(@NotNull String key, @NotNull AgentEnvironment node) {
        // Null tells an absent key apart from a stored false; the false passed to getBoolean is
        // only its fallback.
        return node.contains(key) ? node.getBoolean(key, false) : null;
    }

    /** The paths stored as a list under the key (the items' "path" values), empty if none are. */
    public static @NotNull List<Path> readPaths(@NotNull AgentEnvironment node, @NotNull String key) {
        final List<Path> paths = new ArrayList<>();
        final ConfigList list = node.getList(key);
        if (list != null) {
            list.forEach(item -> {
                // Items whose path is missing, blank or invalid are skipped, so the result can be
                // shorter than the list.
                final Path path = getPath("path", item);
                if (path != null) {
                    paths.add(path);
                }
            });
        }
        return paths;
    }

    /** Adds the strings stored as a list under the key (the items' "value" values) to the set. */
    public static void loadSet(@NotNull String key, @NotNull Collection<String> target, @NotNull AgentEnvironment node) {
        final ConfigList list = node.getList(key);
        if (list != null) {
            list.forEach(item -> {
                // Items without a value are skipped; the target is only added to, so it keeps the
                // entries it already held.
                final String value = item.getString("value", null);
                if (value != null) {
                    target.add(value);
                }
            });
        }
    }

    public static void store(@NotNull String key, @NotNull Collection<String> values, @NotNull AgentEnvironment node) {
        // Emptying the list first makes the stored items exactly the given values, in the
        // collection's iteration order.
        final ConfigList list = node.getOrCreateList(key);
        list.setItems(List.of());
        for (String value : values) {
            list.add().setString("value", value);
        }
    }

    public static void writePaths(@NotNull String key, @NotNull Collection<Path> paths, @NotNull AgentEnvironment node) {
        final ConfigList list = node.getOrCreateList(key);
        list.setItems(List.of());
        for (Path path : paths) {
            // A null path makes setPath remove the key from the new item, which leaves an item
            // with no path that readPaths skips.
            setPath("path", path, list.add());
        }
    }

    public static @Nullable Integer getInteger(@NotNull String key, @NotNull AgentEnvironment node) {
        // Reads the raw map, so only numeric values count and a stored string such as "5" gives
        // null; larger numbers are narrowed by intValue, e.g. 4294967297L gives 1.
        return node.toMap().get(key) instanceof Number number ? number.intValue() : null;
    }

    public static void setInteger(@NotNull String key, @Nullable Integer value, @NotNull AgentEnvironment node) {
        if (value == null) {
            node.remove(key);
        } else {
            // Stored as a long; getInteger reads it back through Number.intValue.
            node.setLong(key, value);
        }
    }
}
