package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Adds to a row of a ref list (BranchListItem's extra decorator, a log view's item filter): a text after the row's description and child rows below it. */
public interface RowDecorator {
    void decorate(@NotNull RichTextSink rt);

    void addChildren(@NotNull List children, @NotNull DateFormatProvider dateFormat);
}
