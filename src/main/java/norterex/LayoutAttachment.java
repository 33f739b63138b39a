package norterex;

/**
 * Extra data a layout carries for the views that show it.
 */
public interface LayoutAttachment {
}
