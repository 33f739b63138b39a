package norterex;

/** How a line of one side of an inner-line diff relates to the other side. */
public interface LineStatus {
    boolean isRemoved();

    boolean isEqual();
}
