package norterex;

/** The reference a NodeFilter makes a label for. */
public interface ReferenceSpec {
}
