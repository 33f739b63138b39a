/*
 * Redeclaring close without a throws clause lets try-with-resources use it without catching
 * Exception.
 */
package norterex;

public interface ClosableProgress extends AutoCloseable, Action3 {
    @Override
    void close();
}
