package norterex;

/**
 * How a graph table lays out its rows, kept by Context (its layoutStrategy). The program has the one layout the first
 * commit's callers pass (HistoryPanel's RowFormat.DEFAULT, LogPanel's "RepoAccess"): the graph's own lane layout.
 */
public enum LayoutStrategy {
    DEFAULT
}
