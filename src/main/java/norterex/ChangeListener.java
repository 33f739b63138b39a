/*
 * Callback for change notifications, told whether the change was explicit.
 */
package norterex;

public interface ChangeListener {
	void fireChanged(boolean explicit);
}
