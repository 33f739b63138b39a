package norterex;

/**
 * A part of a graph table's rows that follows the mouse (the hover filter over the commit column, the extra column);
 * NodeEventFilter is given the set of them.
 */
public interface GraphRowItem {
}
