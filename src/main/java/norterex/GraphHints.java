package norterex;

import org.jetbrains.annotations.NotNull;

/** How a log view lays its graph out: the table's row layout and where the layout's timing statistics go. */
public interface GraphHints extends StatLogger {
    @NotNull
    LayoutStrategy getLayoutStrategy();
}
