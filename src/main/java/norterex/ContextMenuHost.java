package norterex;

/** The owner of a context menu whose chosen items a {@link MenuActionAdapter} forwards to the menu's action sink. */
public interface ContextMenuHost {
}
