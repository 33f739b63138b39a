package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;

/** Values read out of parsed JSON. */
final class JsonValues {
    private JsonValues() {
    }

    /**
     * The value at a path of object keys separated by '/', e.g. "error/message"; null if a key is missing or the
     * value is not of the given type.
     */
    @Nullable
    static <T> T get(@NotNull JSONObject json, @NotNull String path, @NotNull Class<T> type) {
        Object value = json;
        for (String key : path.split("/")) {
            if (!(value instanceof JSONObject object)) {
                return null;
            }
            value = object.get(key);
        }
        return type.isInstance(value) ? type.cast(value) : null;
    }
}
