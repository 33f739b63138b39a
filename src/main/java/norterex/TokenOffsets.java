package norterex;

/** The start offsets of the tokens of a text. */
public interface TokenOffsets {
    int get(int index);

    int size();
}
