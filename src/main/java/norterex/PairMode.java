package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Selects which combinations of match groups a detection pass pairs with each other.
 */
public enum PairMode {
	PRIMARY_PRIMARY,
	RELATED_PRIMARY;

	boolean matches(@NotNull MatchGroup left, @NotNull MatchGroup right) {
		return switch (this) {
			case PRIMARY_PRIMARY -> left.isEmpty() && right.isEmpty();
			case RELATED_PRIMARY -> left.isEmpty() != right.isEmpty();
		};
	}
}
