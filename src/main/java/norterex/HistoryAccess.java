package norterex;

/** A repository tab's history pane as the tab's background work context holds it (RepoControls.createHistoryAccess). */
public interface HistoryAccess {
}
