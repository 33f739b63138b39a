/*
 * Callback taking a node id and a lazy iterable of its child ids.
 */
package norterex;

public interface EdgeConsumer {
    void consume(int i, EdgeIterable edgeIterable);
}
