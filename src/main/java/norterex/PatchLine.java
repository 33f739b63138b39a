/*
 * One parsed patch line, holding its kind and its text without the leading marker. Membership in
 * the old and new sides comes from the kind, and equality and hashing use both fields.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PatchLine {
	private final LineType type;
	private final String text;

	PatchLine(@NotNull LineType type, @NotNull String text) {
		this.type = type;
		this.text = text;
	}

	@Override
	public boolean equals(@Nullable Object o) {
		if (o != null && o.getClass() == getClass()) {
			var other = (PatchLine) o;
			return Objects.equals(text, other.text) && type == other.type;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, text);
	}

	public String getText() {
		return text;
	}

	public boolean isInOld() {
		return type.isInOld();
	}

	public boolean isInNew() {
		return type.isInNew();
	}

	/**
	 * Marks lines such as the no-newline notice, which count toward neither side.
	 */
	public boolean isAuxiliary() {
		return type == LineType.AUXILIARY;
	}

}
