package norterex;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/** Formats dates for display; listeners hear when the texts it gives change, e.g. after midnight. */
public interface DateFormatter {
    @NotNull
    String format(@NotNull Date date);

    void addListener(@NotNull DateListener listener);

    void removeListener(@NotNull DateListener listener);
}
