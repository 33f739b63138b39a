package norterex;

/** A range of commit indexes. */
public interface RangeInfo {
    int getStart();

    int getEnd();
}
