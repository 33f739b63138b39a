package norterex;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Tracks per-node states while visiting nodes and collects snapshots for the pending nodes.
 */
public final class ChangeTracker
{
	private final NodePool nodePool;

	private final @NotNull Set pending;

	private final @NotNull DependencyGraph graph;

	private final @NotNull Map cache;

	private final @NotNull TraversalOptions options;

	private final @NotNull TraversalLimits limits;

	private final @NotNull Map savedResults;

	private final @NotNull StateStore stateMap;

	/** Number of currently active states. */
	private int activeCount;

	/** Max number of states whose state was at the same time active. */
	private int maxActive;

	/** Number of visited nodes. */
	private int counter;


	/**
	 * Constructs a tracker.
	 *
	 * @param pending the set of nodes whose results are to be saved
	 * @param graph the mapping that yields the dependents of a node
	 * @param cache the map handed to newly created node states
	 *
	 * @param options the options handed to node states and to the result
	 */
	ChangeTracker(@NotNull Set pending, @NotNull DependencyGraph graph, @NotNull Map cache, @NotNull TraversalOptions options, @NotNull TraversalLimits limits)
	{
		this.pending = pending;
		this.graph = graph;
		this.options = options;
		this.limits = limits;
		this.savedResults = new HashMap();
		this.stateMap = new StateStore(16);
		this.cache = cache;
		this.nodePool = new NodePool();
	}

	/**
	 * Visits the given node, saves its result if it is pending and propagates its state to the children.
	 *
	 * @return whether there are pending objects not yet scanned
	 */
	public boolean visitNode(@NotNull CommitId node, @NotNull NodeIterable nodeIterator) throws RepositoryException
	{
		counter ++;

		boolean target; {

			// Add operations that depend on this current node to the entry taking care of this node

			Set dependents = graph.getDependents(node);

			if (dependents.size() > 0) {
				TrackedNodeState thisNodeState = getOrCreateState(node);
				for (Iterator c = dependents.iterator(); c.hasNext();) {
					BranchRef2 ref = (BranchRef2)c.next();

					thisNodeState.addDependency(ref, counter);
				}
			}
			target = pending.remove(node);

			if (target) {
				this.saveResult(node);
			}
		}
		if (!target || limits.shouldDescend())  {
			nodeIterator.iterate((childNode, depth, index) ->  {
				boolean hasMore;

				TrackedNodeState thisState = stateMap.get(node);

				if (thisState == null) {
					return false;
				}
				else {
					TrackedNodeState childState = stateMap.get(childNode);

					hasMore = limits.shouldDescend();

					if (depth > 0) {
						Check.check(hasMore);

						if (childState == null) {

							TrackedNodeState childStateV3 = TrackedNodeState.create(childNode, thisState, nodePool);

							stateMap.put(childNode, childStateV3);
							childStateV3.activate();
							++ activeCount;
						}
						else {
							childState.merge(thisState, false);
						}
					}
					else {
						Check.check(depth == 0);

						if (childState == null) {
							stateMap.put(childNode, thisState);
							thisState.activate();
						}
						else {
							childState.merge(thisState, true);
						}
					}
				}
				return hasMore;
			});
		}


		TrackedNodeState nodeState = stateMap.get(node);

		if (nodeState != null) {
			stateMap.put(node, null);

			nodeState.finish();
			if (nodeState.isActive()) {
				Check.check(activeCount > 0);
				-- activeCount;
			}
			maxActive = Math.max(activeCount, maxActive);
		}
		return (pending.size() > 0);
	}

	public @NotNull ChangeGraph build()
	{
		Check.check(activeCount == 0 || pending.isEmpty());

		return new ChangeGraph(savedResults, options);
	}

	/** Saves the snapshot of the given node's state, if it has one, and releases the state. */
	private void saveResult(@NotNull CommitId node)
	{
		TrackedNodeState state = stateMap.get(node);

		if (state == null) {
			return;
		}
		NodeSnapshot snapshot = state.snapshot();

		savedResults.put(node, snapshot);
		state.release();
	}

	/**
	 * Gets the state of the given node, creating, storing and activating it if it is not yet present.
	 *
	 * @param node the node we want a state for
	 */
	private @NotNull TrackedNodeState getOrCreateState(@NotNull CommitId node)
	{
		TrackedNodeState result = stateMap.get(node);

		if (result == null) {
			result = TrackedNodeState.create(node, options, limits, cache, nodePool);
			this.activeCount ++;
			stateMap.put(node, result);
			result.activate();
		}
		return result;
	}
}
