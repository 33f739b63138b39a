package norterex;

/** The object a NodeFilter makes a decoration for. */
public interface DecorationSource {
}
