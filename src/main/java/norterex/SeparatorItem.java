package norterex;

import org.jetbrains.annotations.NotNull;

/** An empty row that separates a ref's detail rows from the rows added after them. */
final class SeparatorItem implements ListItem {
    @NotNull
    @Override
    public String getKey() {
        return "separator";
    }

    @Override
    public void describeRow(@NotNull RowLookup lookup, @NotNull RichTextSink rt, @NotNull DateFormatProvider df) {
        rt.ensureNewlines(1);
    }
}
