package norterex;

/** A change of a log context's layout, as NodeFilter.onUpdate is told of it. */
public interface LayoutUpdate {
}
