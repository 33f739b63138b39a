/*
 * Holds the icon debug flag, read once from settings at class load, default off.
 */
package norterex;

public class GraphIcons {
	static final boolean debug = Settings.getBoolean("commitGraphIcons.debug", false);
}
