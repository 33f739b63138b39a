package norterex;

/** What a NodeFilter adds to a node's look. */
public interface Decoration {
}
