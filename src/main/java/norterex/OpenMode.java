/*
 * Order matters because SmartLinkResolver.ORDER sorts candidates by it, with OPEN_ONCE first and
 * DEFAULT last.
 */
package norterex;

public enum OpenMode
{
	OPEN_ONCE,
	OPEN,
	FAVORITE,
	DEFAULT
}
