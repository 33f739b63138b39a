/*
 * Wraps another colour scheme and, only while the graph model is in bisect mode, recolours nodes
 * and edges by their bisect status using GraphColorScheme styles. The mode is read once at
 * construction. Outside bisect mode, each overridden call falls through to the delegate unchanged.
 * For edges the delegate always paints first, and the bisect style then replaces only the edge's
 * colour style.
 */
package norterex;

import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BisectAwareStyle extends DelegatingScheme {
	private final GraphColorScheme colors;
	private final boolean bisecting;

	public BisectAwareStyle(@Nullable GraphModel model, @NotNull ColorScheme3 delegate, @NotNull ColorLookup lookup) {
		super(delegate);
		this.colors = new GraphColorScheme(lookup);
		bisecting = model != null && model.getMode() == GraphMode.BISECT;
	}

	@Override
	public void paintRows(GraphEdge edge, List list, boolean z, boolean z2, EdgeStyle style) {
		super.paintRows(edge, list, z, z2, style);
		if (!bisecting) {
			return;
		}
		CommitList colorStyle;
		// Good is tested before bad. Example: an edge from a good commit whose painted nodes
		// include only a bad one matches neither test, because the start commit and a painted node
		// must share the status, so it gets the default style.
		if (isBisectMarked(edge, BisectStatus.good, list)) {
			colorStyle = colors.getBisectGoodStyle();
		} else if (isBisectMarked(edge, BisectStatus.bad, list)) {
			colorStyle = colors.getBisectBadStyle();
		} else {
			colorStyle = colors.getDefaultStyle();
		}
		style.setStyle(colorStyle);
	}

	@NotNull
	@Override
	public CommitList getStyle(@NotNull CommitLabelPainter painter, boolean z, boolean z2) {
		if (bisecting) {
			BisectStatus bisectStatus = ((CommitEntry) painter.getCommit()).getBisectStatus();
			if (bisectStatus == BisectStatus.good) {
				return this.colors.getBisectGoodStyle();
			} else if (bisectStatus == BisectStatus.bad) {
				return this.colors.getBisectBadStyle();
			} else {
				return this.colors.getDefaultStyle();
			}
		}
		return super.getStyle(painter, z, z2);
	}

	@Override
	@Nullable
	public Color getHighlightColor(@NotNull CommitLabelPainter painter, boolean z) {
		return super.getHighlightColor(painter, z);
	}

	// True if the edge starts at a commit with the given status and one of the painted nodes has it, too.
	private static boolean isBisectMarked(GraphEdge edge, BisectStatus bisectStatus, List list) {
		if (((CommitEntry) edge.getFrom().getCommit()).getBisectStatus() != bisectStatus) {
			return false;
		}
		boolean found = false;
		for (CommitLabelPainter painter : (List<CommitLabelPainter>) list) {
			if (((CommitEntry) painter.getCommit()).getBisectStatus() == bisectStatus) {
				found = true;
				break;
			}
		}
		return found;
	}
}
