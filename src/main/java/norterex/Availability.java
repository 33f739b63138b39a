/*
 * Single-method contract that reports whether something can currently be used.
 */
package norterex;

public interface Availability {

    boolean isAvailable();
}
