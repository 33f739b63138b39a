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
		Comparison result = Comparison.create(left, right, settings);
		return result;
	}

	@NotNull
	@Override
	public ItemList getLeft() {
		var result = left;
		return result;
	}

	@NotNull
	@Override
	public ItemList getRight() {
		var result = right;
		return result;
	}

}
