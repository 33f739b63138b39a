/*
 * Checked exception that unwinds a computation once a CancelCheck reports cancellation.
 */
package norterex;

public class CancelledException extends Exception {
}
