/*
 * Decides whether lines are drawn strong: always when the preserve-colour setting is on, otherwise
 * when the colour lookup's depth reaches the configured threshold.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.PropDescBase;

import org.jetbrains.annotations.NotNull;

public final class StrongLineCondition {
	private static final PropDescBase strongDpiProp = new HeadLineStrongDpiProp();
	public static final BooleanProp preserveColorProp = new HeadLinePreservesColorProp();

	private final @NotNull ColorLookup config;
	/**
	 * lastValue and evaluated form a one-entry cache keyed on the threshold; example: threshold 2
	 * with depth 1 caches false until the threshold changes.
	 */
	private int lastValue = 0;
	private boolean evaluated;
	private boolean cachedResult;

	/**
	 * Example: depth 2 meets a threshold of 1 or 2 but not 3.
	 */
	public static boolean meetsThreshold(int minDpi, ColorLookup lookup) {
		return lookup.getDepth() >= minDpi;
	}

	public StrongLineCondition(@NotNull ColorLookup config) {
		this.config = config;
	}

	public boolean isStrongLine() {
		if (preserveColorProp.get()) {
			return true;
		}
		int scalingFactor = strongDpiProp.get();
		// evaluate on first use, then re-evaluate only when the configured threshold has changed
		if (!evaluated || scalingFactor != lastValue) {
			this.cachedResult = meetsThreshold(scalingFactor, config);
			lastValue = scalingFactor;
			evaluated = true;
		}
		return cachedResult;
	}
}
