package norterex;

/** Told by the graph table's Context whenever the table's selected rows change. */
public interface RowSelectionObserver {
    void rowSelectionChanged();
}
