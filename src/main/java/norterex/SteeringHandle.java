/*
 * Its close declares no checked exception, so try-with-resources needs no catch.
 */
package norterex;

public interface SteeringHandle extends AutoCloseable {
    @Override
    void close();
}
