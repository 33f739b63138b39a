package norterex;

/**
 * How the labels of graph rows are shown.
 */
public interface TreeStyle {
}
