package norterex;

/**
 * Callback that receives items one at a time through consume.
 */
public interface Consumer2 {
    void consume(Object item);
}
