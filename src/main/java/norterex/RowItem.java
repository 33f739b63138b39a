package norterex;

/** A row of a settings form that can be enabled and disabled as a whole. */
@FunctionalInterface
public interface RowItem {
    void setEnabled(boolean enabled);
}
