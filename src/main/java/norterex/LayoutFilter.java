/*
 * Extends NodeFilter with checks for whether a layout is included and whether a node is accepted
 * in a context; DEFAULT rejects both.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface LayoutFilter extends NodeFilter {
	LayoutFilter DEFAULT = new NoOpLayoutFilter();

	boolean includeLayout(@NotNull GraphLayout2 layout, boolean alwaysStore);

	boolean acceptsNode(@NotNull LogContext context, @NotNull Config2 config, boolean prefetch, boolean gistRelated) throws RepositoryException;
}
