package norterex;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;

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

    public static @Nullable Integer getInteger(@NotNull String key, @NotNull AgentEnvironment node) {
        return node.toMap().get(key) instanceof Number number ? number.intValue() : null;
    }

    public static void setInteger(@NotNull String key, @Nullable Integer value, @NotNull AgentEnvironment node) {
        if (value == null) {
            node.remove(key);
        } else {
            node.setLong(key, value);
        }
    }
}
