/*
 * Options that steer which diff mode SubmoduleChangeSource picks.
 */
package norterex;

public enum SubmodulePreference {
	NONE,
	PREFER_DEFINED,
	PREFER_CURRENT
}
