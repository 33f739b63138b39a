package norterex;

/**
 * The styles a log view draws its people (authors, committers) with: it counts the people a graph shows that it has
 * styles for, and tells the table to draw again when the display settings change.
 */
public interface LogStyleCache extends ChangeNotifier, NodeCounter {
}
