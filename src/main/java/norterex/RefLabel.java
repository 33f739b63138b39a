/*
 * Immutable pair of a LogOptions key and an optional label. Equality and hashing cover both
 * fields, so it can serve as a map key; GraphLayout2 treats a non-null instance as its custom
 * root.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Item for custom root.
 */
public class RefLabel {

	private final LogOptions key;
	private final String label;

	public RefLabel(@NotNull LogOptions key, @Nullable String label) {
		this.key = key;
		this.label = label;
	}

	@Override
	public int hashCode() {
		// A null label adds 0, so the hash is then just the key's hash.
		return this.key.hashCode() ^ (this.label != null ? this.label.hashCode() : 0);
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		// The exact class check means no subclass instance is ever equal to a RefLabel.
		if (obj == null || obj.getClass() != RefLabel.class)
			return false;

		RefLabel root = (RefLabel) obj;
		return Objects.equals(this.key, root.key) && Objects.equals(this.label, root.label);
	}

	public LogOptions getKey() {
		return this.key;
	}

	@Nullable
	public String getLabel() {
		return this.label;
	}
}
