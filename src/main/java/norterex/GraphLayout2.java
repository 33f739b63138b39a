/*
 * Holds one commit-graph layout: the initial nodes and the collaborators passed to the
 * constructor, plus the laid-out node list and lookup tables built from it. layout() runs
 * prepareNodes to build a working list, checks that every node's children and descendants are
 * present, hands the list to NodeCollector, and installs the result through updateNodes.
 * updateNodes rebuilds nodesByKey and auxNodesByKey, picks the selected node and increments
 * version. sortedNodes stays null until updateNodes first runs, so getSortedNodes needs a layout
 * first; createEmpty provides one straight away.
 */
package norterex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GraphLayout2 implements GraphModel {

	public static int defaultMaxNodes() {
		return 1000;
	}

	/**
	 * Creates a graph without nodes and with default settings.
	 */
	public static GraphLayout2 createEmpty(@NotNull ObjectReader repository) {
		// Builds the layout with empty node and ref sets, limit 0, keepAll and includeAll true, no
		// custom root and no-op providers.
		final GraphLayout2 layout = new GraphLayout2(repository, Collections.emptyList(), ParentMap.fromCommits(List.of()), 0,
				new ShownRefs(Collections.emptySet(), Collections.emptySet(), Collections.emptySet()), true, null, true,
				AncestorSource.empty(), Collections.emptySet(), GraphData.empty(), WorkingTreeProvider.NONE, LogUpdater.NONE, RowSizes.create(), Collections.emptySet(), ColorPalette.createDefault(),
				PathFactory.create(AncestorSource.createDefault(), PathMode.DEFAULT, PathLimit.of(Integer.MAX_VALUE)), BranchStatus.NONE, null, GraphSnapshot.EMPTY, LaneAssigner.DEFAULT, ConnectorRules.createDefault(), LayoutOptions.NONE, ProgressSink.NONE, WorktreeStateProvider.NONE);
		// Installing an empty list makes hasLayout true and version 1; the always-false predicate
		// leaves no node selected.
		layout.updateNodes(new ArrayList<>(), node -> false);
		return layout;
	}

	/**
	 * References are stored as given, not copied. rowSizeProvider is kept as colorSource and
	 * headCommitInfoProvider as headRef; layout and prepareNodes use them under those names.
	 * sortedNodes stays null until updateNodes runs.
	 */
	protected GraphLayout2(@NotNull ObjectReader repository, List<CommitEntry> initialNodes, @NotNull ParentMap nodeSetFilter, int limit, @NotNull ShownRefs refs, boolean keepAll, @Nullable RefLabel customRoot, boolean includeAll, AncestorSource ancestorsSource, Set<CommitId> excludedKeys, @NotNull GraphData refLookupSource, @NotNull WorkingTreeProvider workingTreeProvider, @NotNull LogUpdater headCommitInfoProvider, @NotNull RowSizes rowSizeProvider, @NotNull Set<CommitId> auxKeys, @NotNull ColorPalette colorPalette, @NotNull PathFactory pathFactory, @NotNull BranchStatus styleHints, @Nullable LayoutAttachment attachment,
	                     @NotNull GraphSnapshot nodeFactory, @NotNull LaneAssigner laneAssigner, @NotNull ConnectorRules connectorRules, @NotNull LayoutOptions layoutOptions, @NotNull ProgressSink progressSink, @NotNull WorkflowFactory cancelToken) {
		nodesByKey = new HashMap<>();
		auxNodesByKey = new HashMap<>();
		this.repository = repository;
		this.refs = refs;
		this.layoutOptions = layoutOptions;
		this.progressSink = progressSink;
		this.cancelToken = cancelToken;
		this.keepAll = keepAll;
		// When a custom root is set, prepareNodes skips splitting out the nodes that carry a
		// commit ref.
		hasCustomRoot = customRoot != null;
		this.includeAll = includeAll;
		this.limit = limit;
		this.initialNodes = initialNodes;
		this.nodeSetFilter = nodeSetFilter;
		this.customRoot = customRoot;
		this.ancestorsSource = ancestorsSource;
		this.excludedKeys = excludedKeys;
		this.refLookupSource = refLookupSource;
		this.workingTreeProvider = workingTreeProvider;
		this.headRef = headCommitInfoProvider;
		this.colorSource = rowSizeProvider;
		this.auxRefs = auxKeys;
		this.colorPalette = colorPalette;
		this.pathFactory = pathFactory;
		this.styleHints = styleHints;
		this.attachment = attachment;
		this.nodeFactory = nodeFactory;
		this.laneAssigner = laneAssigner;
		this.connectorRules = connectorRules;

		// Seeding the map lets findNode answer before the first layout; updateNodes clears and
		// rebuilds it from the laid-out nodes.
		for (final CommitEntry node : initialNodes)
			nodesByKey.put(node.getCommitId(), node);
	}

	/**
	 * @return Maps refs to their object IDs
	 */
	public GraphData getRefSource() {
		return refLookupSource;
	}

	/**
	 * @return the custom root, or {@code null} if there is none.
	 */
	@Nullable
	public RefLabel getRoot() {
		return customRoot;
	}

	/** The label of the root the graph is limited to, or {@code null} for the whole repository. */
	@Nullable
	public String getFilterKey() {
		return customRoot != null ? customRoot.getLabel() : null;
	}

	/**
	 * @return The working-tree node if included in this layout, {@code null} otherwise.
	 */
	@Nullable
	public WorkingTreeCommit getWorkingTreeNode() {
		return workingTreeNode;
	}

	/**
	 * Re-layout this Graph.
	 */
	public void layout(LayoutSpec filterSupplier, boolean cleanup, @NotNull StatLogger statLogger) {
		if (cleanup)
			Cleanup.assertEdt();

		// The measured time covers node preparation, the precondition checks, collection and
		// installing the result.
		final var sw = new Stopwatch();

		// Prepare a CommitEntry list for layout. May include additional nodes, e.g. the working tree.
		final List<CommitEntry> nodes = prepareNodes();

		// check preconditions
		{
			// A hash set keeps each membership test constant-time instead of a scan of the list
			// per child.
			final var nodesSet = new HashSet<>(nodes);

			for (final CommitEntry node : nodes) {
				// check that all children are included, or dirty
				if (!nodesSet.containsAll(node.getPendingChildren())) {
					for (final CommitEntry child : node.getPendingChildren()) {
						Check.check(nodesSet.contains(child) || child.isDirty());
					}
				}

				// check that the nodes contains all descendants
				final List<CommitEntry> descendants = node.getChildren();

				// A missing descendant is fatal: the whole node list is logged before
				// BootstrapException is thrown with the missing descendants.
				if (!nodesSet.containsAll(descendants)) {
					log.error("Nodeset does not contain all descendants for " + node + ": " + descendants);
					log.error("Nodeset: " + nodesSet.size() + " (list: " + nodes.size() + ")");

					for (final CommitEntry n : nodes)
						log.error("  " + n);

					throw new BootstrapException(String.valueOf(descendants));
				}
			}
		}

		// debugDir is null unless the log.graph.layout.debugDir setting is present, so dumping is
		// off by default.
		final var dumpPath = debugDir != null ? Path.of(debugDir) : (Path) null;
		final DebugSink debugSink;

		if (dumpPath != null && Files.isDirectory(dumpPath)) {
			// A second-resolution timestamp prefix keeps the files of separate layout runs apart
			// in the same directory.
			final String filePrefix = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "-";
			// The supplier writes remote refs as ROOT REF, branch ids as ROOT ID and tag ids as
			// AUX ID, each passed through Joiner.filter with the ALL predicate.
			debugSink = new DebugSink(dumpPath, filePrefix, "graph", () -> {
				final List<String> result = new ArrayList<>();

				for (final BranchRef2 branchRef : Joiner.filter(refs.getRemotes(), RefPredicates.ALL))
					result.add("ROOT REF: " + branchRef.getName());

				for (final CommitId branchId : Joiner.filter(refs.getBranches(), CommitPredicates.ALL))
					result.add("ROOT ID : " + branchId.toHexString());

				for (final CommitId tagId : Joiner.filter(refs.getTags(), CommitPredicates.ALL))
					result.add("AUX ID  : " + tagId.toHexString());

				return result;
			}, debugMinActiveConnectors, debugMinInactiveConnectors, debugLimit);
		} else {
			// A configured path that is not an existing directory only logs an error, and layout
			// continues without dumping.
			if (dumpPath != null)
				log.error("Debug output directory '" + dumpPath + "' does not exist.");

			debugSink = null;
		}

		// The collected list becomes sortedNodes; with CommitEntry::isFinal as the predicate, the
		// last final node in the list is selected.
		final List<CommitEntry> result = NodeCollector.collectNodes(nodes, colorSource, filterSupplier, new HashSet<>(), debugSink);
		updateNodes(result, CommitEntry::isFinal);
		final var elapsed = sw.elapsedMillis();
		Stopwatch.log(elapsed, () -> "graph layout of " + result.size() + " nodes", layoutStatsLog);

		// Every run goes to layoutStatsLog, but only runs over 100 ms reach statLogger; for
		// example, 250 ms for 40 nodes is reported and 80 ms is not.
		if (elapsed > 100L) {
			statLogger.logStat(elapsed + " ms: " + "graph layout of " + result.size() + " nodes");
		}
	}

	/**
	 * Returns the ancestors of the given key, or an empty set for {@code null}.
	 */
	@NotNull
	public Set<CommitId> getAncestors(@Nullable CommitId key) {
		return key != null ? ancestorsSource.getAncestors(key) : Collections.emptySet();
	}

	public boolean matchesNodeSet(@NotNull Set<CommitId> node) {
		// Each remote ref is mapped to its id through the ref lookup map, and refs missing from
		// the map are dropped before nodeSetFilter.covers compares the ids with the given set.
		final var nodes = refs.getRemotes().stream().map(refLookupSource.getMap()::get).filter(Objects::nonNull).collect(Collectors.toSet());
		return this.nodeSetFilter.covers(nodes, node);
	}

	/**
	 * Returns an unmodifiable view of the auxiliary keys.
	 */
	@NotNull
	public Set<CommitId> getAuxKeys() {
		return Collections.unmodifiableSet(auxRefs);
	}

	@NotNull
	public ColorPalette getColorPalette() {
		return colorPalette;
	}

	@NotNull
	public PathFactory getPathFactory() {
		return pathFactory;
	}

	@NotNull
	public BranchStatus getStyleHints() {
		return styleHints;
	}

	@Nullable
	public LayoutAttachment getAttachment() {
		return attachment;
	}

	@NotNull
	public GraphSnapshot getNodeFactory() {
		return nodeFactory;
	}

	@NotNull
	public LaneAssigner getLaneAssigner() {
		return laneAssigner;
	}

	@NotNull
	public final ObjectReader getRepository() {
		return repository;
	}

	/**
	 * True once updateNodes has run, which createEmpty does at once.
	 */
	public final boolean hasLayout() {
		return sortedNodes != null;
	}

	@Override
	public final List<CommitEntry> getCommits() {
		return getSortedNodes();
	}

	public final List<CommitEntry> getSortedNodes() {
		// Callers get a copy, so changing it cannot affect the layout; Check.check guards against
		// calling this before a layout exists.
		return new ArrayList<>(Check.check(sortedNodes));
	}

	@NotNull
	public final ParentMap getNodeSetFilter() {
		return nodeSetFilter;
	}

	/**
	 * @param key object ID
	 * @return null if node not found
	 */
	@Nullable
	public final CommitEntry getNode(@Nullable CommitId key) {
		return findNode(key, false);
	}

	/**
	 * @param key object ID
	 * @param searchLayersRight also look up pending children that are not part of the laid-out nodes
	 * @return null if node not found
	 */
	@Nullable
	public final CommitEntry findNode(@Nullable CommitId key, boolean searchLayersRight) {
		// The main table always wins; auxNodesByKey holds the dirty pending children outside the
		// laid-out list and is only searched on request.
		final CommitEntry node = nodesByKey.get(key);

		if (node == null && searchLayersRight)
			return auxNodesByKey.get(key);

		return node;
	}

	@Nullable
	public final CommitEntry getSelectedNode() {
		return selectedNode;
	}

	public final boolean isKeepAll() {
		return keepAll;
	}

	public final int getSortedCount() {
		return sortedNodes != null ? sortedNodes.size() : 0;
	}

	public final int getLimit() {
		return limit;
	}

	/**
	 * Incremented by every updateNodes, so comparing two values tells whether a new layout was
	 * installed in between.
	 */
	public final int getVersion() {
		return version;
	}

	public final boolean hasCustomRoot() {
		return hasCustomRoot;
	}

	public final boolean isIncludeAll() {
		return includeAll;
	}

	public final boolean containsRef(BranchRef2 ref) {
		// Only remote refs are checked; branches and tags are not considered.
		return refs.getRemotes().contains(ref);
	}

	/**
	 * The refs labelling the commit's row; HEAD only when it is detached, else its branch stands for it.
	 */
	@Override
	@NotNull
	public Set<BranchRef2> getRefs(@NotNull CommitId commit) {
		final CommitEntry node = getNode(commit);
		final Set<BranchRef2> refs = node != null ? new LinkedHashSet<>((List<BranchRef2>) node.getItems()) : new LinkedHashSet<>();
		if (!BranchRef2.NONE.equals(refLookupSource.getCurrentRef()))
			refs.remove(BranchRef2.HEAD);
		return refs;
	}

	public ShownRefs getRefs() {
		return refs;
	}

	/** The entry of the HEAD commit, or null when it is not in the graph. */
	@Nullable
	public CommitEntry getHead() {
		return getNode(refLookupSource.getHead());
	}

	@NotNull
	public final LayoutOptions getLayoutOptions() {
		return layoutOptions;
	}

	public @NotNull List<CommitEntry> getInitialNodes() {
		return new ArrayList<>(initialNodes);
	}

	/**
	 * The number of nodes this Graph was initialized with.
	 */
	public int getNodeCount() {
		return initialNodes.size();
	}

	/** The graph's commits as nodes with their parents (LogCache). */
	public @NotNull NodeGraph getNodes() {
		return NodeGraph.of(this);
	}

	/** A short description for the log: the repository and the node count. */
	public @NotNull String describe() {
		return getRepository() + " (" + getNodeCount() + " nodes)";
	}

	/**
	 * Whether every parent of the graph's commits is in the graph too, so no commit limit cut the graph off.
	 */
	public boolean isFullyLoaded() {
		for (final CommitEntry node : getCommits()) {
			final List<?> parents = node.getParentIds();
			if (parents == null)
				continue;
			for (final Object parent : parents) {
				if (getNode((CommitId) parent) == null)
					return false;
			}
		}
		return true;
	}

	/**
	 * Whether a node of the graph is still marked dirty.
	 */
	public boolean isDirty() {
		for (final CommitEntry node : getCommits()) {
			if (node.isDirty())
				return true;
		}
		return false;
	}

	@NotNull
	public ConnectorRules getConnectorRules() {
		return connectorRules;
	}

	@NotNull
	public ProgressSink getProgressSink() {
		return progressSink;
	}

	@NotNull
	public WorkflowFactory getCancelToken() {
		return cancelToken;
	}

	public static boolean hasMatchingNode(@Nullable GraphLayout2 gl, boolean hasCommit, boolean isFinal) {
		if (gl == null)
			return false;

		// A null layout gives false, and so do two false flags; otherwise any sorted node with a
		// commit ref (if hasCommit) or marked final (if isFinal) gives true. This needs an
		// installed layout because it goes through getSortedNodes.
		return gl.getSortedNodes().stream()
				.anyMatch(n -> (hasCommit && n.getMetadata() != null)
						|| (isFinal && n.isFinal()));
	}

	/**
	 * Assert that a nodeset contains no duplicate IDs.
	 *
	 * @param nodes node set
	 */
	public static void assertUniqueRefs(List<CommitEntry> nodes) {
		final Set<CommitId> refs = new HashSet<>();

		for (final var node : nodes) {
			// Set.add returns false for an id already seen, so the check fails on the first
			// duplicate.
			Check.check(refs.add(node.getCommitId()));
		}
	}

	/**
	 * Assign indices to a set of nodes and all their dirty pending children.
	 *
	 * @param sortedNodes sorted list of nodes
	 * @param clear       reset layout info?
	 */
	static void assignIndices(List<CommitEntry> sortedNodes, boolean clear) {
		int idx = 0;
		final List<CommitEntry> dirtyChildren = new ArrayList<>();

		for (final CommitEntry node : sortedNodes) {
			node.setId(idx++);

			if (clear) node.resetLayout();

			for (final CommitEntry child : node.getPendingChildren()) {
				if (child.isDirty() && !dirtyChildren.contains(child))
					dirtyChildren.add(child);
			}
		}

		// now the dirty nodes
		for (final CommitEntry child : dirtyChildren) {
			child.setId(idx++);

			if (clear) child.resetLayout();
		}
	}

	/**
	 * Checks that the parent and child links of the nodes match each other; with strict, also that
	 * they stay within the nodes.
	 */
	static void checkLinks(List<? extends GraphNode> nodes, boolean strict) {
		final Set<GraphNode> nodesSet = new HashSet<>(nodes);

		for (final GraphNode node : nodes) {
			for (final CommitEntry parent : node.getParents()) {
				Check.check(parent.getChildren().contains(node));
				Check.check(!strict || nodesSet.contains(parent));
			}

			for (final CommitEntry child : node.getChildren()) {
				Check.check(child.getParents().contains(node));
				Check.check(!strict || nodesSet.contains(child));
			}
		}
	}

	/**
	 * @param nodes An ordered nodeset
	 * @return true if all child references are restricted to the nodeset
	 */
	static boolean isClosed(List<CommitEntry> nodes) {
		// Returns false at the first pending child outside the list; an empty list is closed.
		final Set<CommitEntry> nodesSet = new HashSet<>(nodes);

		for (final CommitEntry node : nodes) {
			for (final CommitEntry child : node.getPendingChildren()) {
				if (!nodesSet.contains(child))
					return false;
			}
		}

		return true;
	}

	/**
	 * Builds the ordered list of nodes to lay out, including the working tree nodes and the nodes with a commit ref.
	 */
	@NotNull
	private List<CommitEntry> prepareNodes() {
		// The copy leaves initialNodes untouched, so every layout starts again from the
		// constructor's nodes.
		final ArrayList<CommitEntry> result = new ArrayList<>(initialNodes);

		// The provider may add working-tree nodes to the list; the node it returns replaces the
		// previous layout's workingTreeNode, including with null.
		WorkingTreeCommit workingTreeNode = workingTreeProvider != null ? workingTreeProvider.prependWorkingTree(result, headRef) : null;
		this.workingTreeNode = workingTreeNode;
		final List<CommitEntry> rootNodes = hasCustomRoot ? Collections.emptyList() : splitNodes(result);

		// Indices are assigned after splitting because insertNodes reads getIdInt values as
		// positions in this list.
		assignIndices(result, true);

		insertNodes(rootNodes, result);

		// Renumbering after insertion makes the order checkOrder then verifies match the final
		// list.
		assignIndices(result, true);
		checkOrder(result);

		return result;
	}

	/**
	 * Update all data structures.
	 *
	 * @param sortedNodes the laid-out nodes
	 * @param isSelected  decides which node should be selected
	 */
	private void updateNodes(List<CommitEntry> sortedNodes, Predicate<CommitEntry> isSelected) {
		// Validating first means an invalid list fails before any state is replaced.
		checkOrder(sortedNodes);

		this.sortedNodes = sortedNodes;
		selectedNode = null;

		nodesByKey.clear();
		auxNodesByKey.clear();

		final var danglingNonContainedNodes = new HashSet<CommitEntry>();

		// If several nodes match isSelected, the last one wins, because each match overwrites
		// selectedNode.
		for (final CommitEntry node : sortedNodes) {
			nodesByKey.put(node.getKey(), node);

			if (isSelected.test(node))
				selectedNode = node;

			// we also need to consider non-contained nodes

			for (final CommitEntry childNode : node.getPendingChildren())
				danglingNonContainedNodes.add(childNode);
		}

		// erase all danglingNonContainedNodes that are contained in the nodelist
		sortedNodes.forEach(danglingNonContainedNodes::remove);

		// add to lookup table
		for (final CommitEntry node : danglingNonContainedNodes) {
			// A pending child outside the laid-out list must be dirty; anything else fails here.
			Check.check(node.isDirty());
			auxNodesByKey.put(node.getCommitId(), node);
		}

		// Incremented only after both tables and the selection are consistent.
		version++;
	}

	private static void checkOrder(List<CommitEntry> sortedNodes) {
		// Ids must rise strictly along the list, and each pending child must name this node as a
		// descendant and have a higher id. For ids 0, 2, 1 the third node fails; a child with id 1
		// under a node with id 3 fails too.
		long idx = Integer.MIN_VALUE;

		for (final CommitEntry node : sortedNodes) {
			final int nodeId = node.getIdInt();

			Check.check(nodeId > idx);
			idx = nodeId;

			for (final CommitEntry pendingChild : node.getPendingChildren()) {
				// descendant
				Check.check(pendingChild.getChildren().contains(node));

				final var newId = pendingChild.getIdInt();
				Check.check(newId > nodeId);
			}
		}
	}

	/**
	 * Removes the nodes that have a commit ref from the given list.
	 *
	 * @param nodes the nodes, modified in place
	 * @return the removed nodes.
	 */
	private static List<CommitEntry> splitNodes(List<CommitEntry> nodes) {
		// Nodes without a commit ref must have a key. Nodes with one may only have descendants
		// that also carry a commit ref and have no key.
		final List<CommitEntry> splitOut = new ArrayList<>();

		for (final CommitEntry node : nodes) {
			if (node.getMetadata() == null) {
				Check.check(node.getKey() != null);
				continue;
			}

			for (final CommitEntry pdesc : node.getChildren()) {
				Check.check(pdesc.getMetadata() != null);
				Check.check(pdesc.getKey() == null);
			}
			splitOut.add(node);
		}

		// With nothing to split, the input list is left unchanged.
		if (splitOut.isEmpty()) return Collections.emptyList();

		// The list is rebuilt from a snapshot instead of removed from while being iterated, and
		// the kept nodes stay in their original order.
		final var allNodes = new ArrayList<>(nodes);
		nodes.clear();

		for (final var node : allNodes) {
			if (!splitOut.contains(node))
				nodes.add(node);
		}

		return splitOut;
	}

	private static void insertNodes(@NotNull List<CommitEntry> newNodes, @NotNull List<CommitEntry> curNodes) {
		// No nodes to insert leaves curNodes as it is.
		if (newNodes.isEmpty()) return;

		// When the property is on, the split-out nodes simply go first.
		if (showTopmostProp.getValue()) {
			curNodes.addAll(0, newNodes);
		} else {
			// The insertion point starts at the smallest position among pending children that are
			// not themselves being inserted; with none, the nodes go to the front.
			int firstChildIndex = Integer.MAX_VALUE;

			for (final CommitEntry newNode : newNodes) {
				// look for first pending child
				for (final CommitEntry pendingChild : newNode.getPendingChildren())
					if (!newNodes.contains(pendingChild))
						firstChildIndex = Math.min(firstChildIndex, pendingChild.getIdInt());
			}

			if (firstChildIndex == Integer.MAX_VALUE)
				firstChildIndex = 0;
			else {
				final CommitId firstChildKey = curNodes.get(firstChildIndex).getKey();

				// Stepping back past directly preceding nodes whose parent key is the first
				// child's key puts the new nodes in front of that run. For [P, Q, R, C] with C at
				// 3 and only R's parent key equal to C's key, insertion happens at 2, giving [P,
				// Q, new, R, C].
				while (firstChildIndex > 0) {
					final CommitEntry idxNode = curNodes.get(firstChildIndex - 1);

					if (!Objects.equals(idxNode.getParentKey(), firstChildKey))
						break;

					firstChildIndex--;
				}
			}

			curNodes.addAll(firstChildIndex, newNodes);
		}
	}

	private static final Logger log = LoggerFactory.getLogger("norterex.log.graph");
	private static final Logger layoutStatsLog = LoggerFactory.getLogger("norterex.statistics.log.graph.layout");
	static final Logger LOG = log;

	/** Whether the overlap column is shown; its scheduler (TaskRunner) runs only then. */
	volatile boolean overlapOn;

	/**
	 * These settings are read once when the class is initialized, so later changes have no effect
	 * on this class.
	 */
	private static final String debugDir = Settings.get("log.graph.layout.debugDir", (String) null);
	private static final int debugMinActiveConnectors = Settings.get("log.graph.layout.debugMinActiveConnectors", 0, Integer.MAX_VALUE, 0);
	private static final int debugMinInactiveConnectors = Settings.get("log.graph.layout.debugMinInactiveConnectors", 0, Integer.MAX_VALUE, 0);
	private static final int debugLimit = Settings.get("log.graph.layout.debugLimit", 0, Integer.MAX_VALUE, 250);

	private static final com.miratra.q.core.prop.BooleanProp showTopmostProp = new ShowTopmostWorkingTreeProp();

	private final Map<CommitId, CommitEntry> nodesByKey; // layer-nodes lookup table. has to be cleared when layers are updated.
	private final Map<CommitId, CommitEntry> auxNodesByKey; // aux-nodes lookup table. has to be cleared when layers are updated.

	@NotNull
	private final ObjectReader repository;
	/**
	 * All refs that this Graph was initialized with.
	 */
	private final ShownRefs refs;
	@NotNull
	private final LayoutOptions layoutOptions;
	@NotNull
	private final ProgressSink progressSink;
	@NotNull
	private final WorkflowFactory cancelToken;
	private final boolean keepAll;
	private final boolean hasCustomRoot;
	private final boolean includeAll;
	private final int limit;
	/**
	 * Nodes this Graph was initialized with.
	 */
	private final List<CommitEntry> initialNodes;
	@NotNull
	private final ParentMap nodeSetFilter;
	@Nullable
	private final RefLabel customRoot;
	private final AncestorSource ancestorsSource;
	private final Set<CommitId> excludedKeys;
	private final GraphData refLookupSource;
	private final WorkingTreeProvider workingTreeProvider;
	private final LogUpdater headRef;
	private final RowSizes colorSource;
	private final Set<CommitId> auxRefs;
	@NotNull
	private final ColorPalette colorPalette;
	@NotNull
	private final PathFactory pathFactory;
	@NotNull
	private final BranchStatus styleHints;
	@Nullable
	private final LayoutAttachment attachment;
	@NotNull
	private final GraphSnapshot nodeFactory;
	@NotNull
	private final LaneAssigner laneAssigner;
	@NotNull
	private final ConnectorRules connectorRules;
	/**
	 * Null until updateNodes first runs; hasLayout and getSortedCount test this.
	 */
	private List<CommitEntry> sortedNodes;
	@Nullable
	private CommitEntry selectedNode;
	private int version;
	/**
	 * Rewritten by every prepareNodes call from the working-tree provider's result.
	 */
	@Nullable
	private WorkingTreeCommit workingTreeNode;
}
