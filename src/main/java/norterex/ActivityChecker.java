/*
 * Reports whether the owner is active; RefreshController postpones timed refreshes while this
 * returns false.
 */
package norterex;

public interface ActivityChecker {
	boolean isActive();
}
