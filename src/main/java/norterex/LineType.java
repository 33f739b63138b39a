/*
 * Fixed set of patch line kinds: EQUAL counts on both sides, REMOVED only in the old, ADDED only
 * in the new, and AUXILIARY in neither.
 */
package norterex;

public final class LineType extends NamedEnum {
	public static final LineType EQUAL = new LineType("Equal");
	public static final LineType ADDED = new LineType("Added");
	public static final LineType REMOVED = new LineType("Removed");
	public static final LineType AUXILIARY = new LineType("Auxiliary");

	private LineType(String i) {
		super(i);
	}

	public boolean isInOld() {
		return this == EQUAL || this == REMOVED;
	}

	public boolean isInNew() {
		return this == EQUAL || this == ADDED;
	}
}
