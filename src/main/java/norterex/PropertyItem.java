/*
 * A list row that shows a name as a title followed by its value.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A detail row under a ref's row: "Name: value". */
final class PropertyItem implements ListItem {
    @NotNull
    private final String name;
    @Nullable
    private final String value;

    PropertyItem(@NotNull String name, @Nullable String value) {
        this.name = name;
        this.value = value;
    }

    @NotNull
    @Override
    public String getKey() {
        // The name follows a "property" tag and a NUL character, so two items with the same name
        // share one key.
        return "property\0" + name;
    }

    @Override
    public void describeRow(@NotNull RowLookup lookup, @NotNull RichTextSink rt, @NotNull DateFormatProvider df) {
        Headers.appendTitle(name, rt);
        rt.appendText(value);
    }
}
