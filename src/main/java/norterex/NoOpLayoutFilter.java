/*
 * Null-object LayoutFilter: both checks return false, updates are ignored, and the label and
 * decoration factories return null, so callers must cope with null results.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A {@link LayoutFilter} which accepts nothing and creates no labels or decorations.
 */
class NoOpLayoutFilter implements LayoutFilter {

	@Override
	public boolean includeLayout(@NotNull GraphLayout2 gl, boolean alwaysStore) {
		return false;
	}

	@Override
	public boolean acceptsNode(@NotNull LogContext uiContext, @NotNull Config2 config, boolean prefetch, boolean gistRelated) {
		return false;
	}

	/**
	 * The filter keeps no state, so there is nothing to update.
	 */
	@Override
	public void onUpdate(@NotNull LogContext uiContext, @NotNull LayoutUpdate layoutUpdate) {
	}

	@Nullable
	@Override
	public LabelPair createLabel(@NotNull ObjectReader repository, @NotNull ReferenceSpec item) {
		return null;
	}

	@Nullable
	@Override
	public Decoration createDecoration(@NotNull ObjectReader repository, @NotNull DecorationSource objectSource) {
		return null;
	}
}
