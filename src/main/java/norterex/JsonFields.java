package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;

/** Typed fields of a JSON object from a server. */
final class JsonFields {
    private JsonFields() {
    }

    /** The field's value; null when it is missing or null; an IOException when it has another type. */
    @Nullable
    static <T> T optional(@NotNull JSONObject object, @NotNull String name, @NotNull Class<T> type) throws IOException {
        final Object value = object.get(name);
        if (value == null) {
            return null;
        }
        if (!type.isInstance(value)) {
            throw new IOException("Invalid " + name + " type: '" + value.getClass() + "'");
        }
        return type.cast(value);
    }

    /** The field's value; an IOException when it is missing or has another type. */
    @NotNull
    static <T> T required(@NotNull JSONObject object, @NotNull String name, @NotNull Class<T> type) throws IOException {
        final T value = optional(object, name, type);
        if (value == null) {
            throw new IOException("Missing field '" + name + "'");
        }
        return value;
    }
}
