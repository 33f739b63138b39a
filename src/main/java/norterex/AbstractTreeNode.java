/*
 * Base tree node holding fixed user data, a child list that is created only when asked for, and a
 * painter state built by init. getNode returns the unset field until init has run, so init must be
 * called before the node is painted.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractTreeNode implements NodeGraphRow, Collectable, ElementList {
	private final Object userObject;
	private CommitLabelPainter state;
	private List children;

	protected AbstractTreeNode(@Nullable Object nodeData) {
		this.userObject = nodeData;
	}

	@Override
	@NotNull
	public final CommitLabelPainter getNode() {
		return this.state;
	}

	@Nullable
	public Object getData() {
		return this.userObject;
	}

	@Override
	@Nullable
	public final List getElements(boolean create) {
		// Without create, a node that has never had its list created returns null rather than an
		// empty list.
		if (this.children == null && create) {
			this.children = new ArrayList();
		}

		return this.children;
	}

	@NotNull
	public final Object getNonNullData() {
		return Check.notNull(this.userObject);
	}

	public final void init() {
		this.state = new DefaultCommitLabelPainter(this, this);
		this.state.setContext(this);
	}
}
