package norterex;

import org.jetbrains.annotations.NotNull;

/** The row a log view shows for a repository; the view keeps the latest one per repository. */
public interface LogRow {
    @NotNull
    ObjectReader getReader();

    /** The items the row lists (a log view filters them). */
    @NotNull
    java.util.List getItems();
}
