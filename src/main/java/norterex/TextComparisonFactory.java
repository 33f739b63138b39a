/*
 * Holds fixed left and right item lists and creates a Comparison of those same lists for whatever
 * settings each call passes.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class TextComparisonFactory implements ComparisonFactory {
	private final ItemList left;
	private final ItemList right;

	public TextComparisonFactory(@NotNull ItemList left, @NotNull ItemList right) {
		this.left = left;
		this.right = right;
	}

	@NotNull
	@Override
	public Comparison createComparison(@NotNull ComparisonSettings settings) {
		return Comparison.create(left, right, settings);
	}

	@NotNull
	@Override
	public ItemList getLeft() {
		return left;
	}

	@NotNull
	@Override
	public ItemList getRight() {
		return right;
	}

}
