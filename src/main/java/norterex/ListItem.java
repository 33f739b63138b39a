package norterex;

import org.jetbrains.annotations.NotNull;

/** A row of a refs list (a ref, a detail row under it): its key in the list and its text. */
public interface ListItem {
    @NotNull
    String getKey();

    void describeRow(@NotNull RowLookup lookup, @NotNull RichTextSink rt, @NotNull DateFormatProvider df);
}
