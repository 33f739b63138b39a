package norterex;

/**
 * Receives values one by one.
 */
@FunctionalInterface
public interface Acceptor<T> {
    void accept(T value);
}
