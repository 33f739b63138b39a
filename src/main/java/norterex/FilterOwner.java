package norterex;

/** An object whose entries a filter selects. */
public interface FilterOwner {
}
