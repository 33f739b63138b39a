/*
 * Shows a repository's branches in a tree table, with rows for local branches, pairs of a local
 * branch with the upstream it is ahead of or behind, pull requests, and optional group name rows.
 * rebuildItems turns a RepoModel into an ordered row list and a set of rows to select, and hands
 * both to the tree in one setSelection call. The other public methods read the tree's selection or
 * visible rows and map rows back to branches through getBranchOf. The emptyMessage and branchState
 * fields carry state from a rebuild to later reads by the tree's empty-content supplier and the
 * context menu.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BranchListPanel {
    /**
     * Supplies the indent width used when branches are grouped; rebuildItems reads it only while
     * grouping is switched on.
     */
    private static final PropDescBase settings = new GroupIndentProperty();
    private final ModeSelectionController context;
    final @NotNull BranchViewOptions options;
    final @NotNull Preferences navigator;
    private final @NotNull WorktreeManager colors;
    private final TreeViewPanel<BranchListRow> tree;
    final BranchCellRenderer renderer;
    /**
     * Set on each rebuild with a valid UI state and read by the context menu; it stays null until
     * the first such rebuild, which hides the show-mode items.
     */
    private WorkingStatus branchState;
    /**
     * Besides being the text shown for an empty list, an empty value marks that no valid state has
     * been applied yet, and rebuildItems tests for that.
     */
    private String emptyMessage;

    public BranchListPanel(
            @NotNull ModeSelectionController context,
            @NotNull ConnectorColors connectorColors,
            @NotNull ColorLookup colorLookup,
            @NotNull DisplaySettings avatars,
            @NotNull BranchViewOptions options,
            @NotNull Preferences navigator,
            @NotNull WorktreeManager colors,
            @NotNull Composite parent) {
        super();
        emptyMessage = "";
        this.context = context;
        this.options = options;
        this.navigator = navigator;
        this.colors = colors;
        final Color aheadColor = colorLookup.getColor("graph.aheadBehindForeground");
        final Color behindColor = colorLookup.getColor("graph.aheadBehindDimmedForeground");
        renderer = new BranchCellRenderer(
                connectorColors, aheadColor, behindColor, parent, avatars);
        // The tree uses this equality to match rows across reloads: text rows match only other
        // text rows with equal text, and branch rows match by equal node or by equal ref.
        tree = new TreeViewPanel<>(renderer, parent, (n1, n2) -> {
            if (Objects.equals(n1, n2)) {
                return true;
            }

            if (n1 == null || n2 == null) {
                return false;
            } else if (n1.isTextRow() || n2.isTextRow()) {
                // text rows match only by their text
                return n1.isTextRow() && n2.isTextRow() && Objects.equals(n1.text, n2.text);
            }

            // Two rows that both have no node, such as pair or pull-request rows, pass this check.
            if (Objects.equals(n1.node, n2.node)) {
                return true;
            }

            if (n1.node == null || n2.node == null) {
                return false;
            }

            return n1.node.getRef().equals(n2.node.getRef());
        });
        tree.reload();
        // The supplier reads the field each time it is called, so rebuildItems can change the
        // message later without touching the tree again.
        tree.setContentSupplier(() -> emptyMessage);
        tree.bindSelectionSource(new BranchSearchFilter(this, false));
        final TableRowDescriber<BranchListRow> labelProvider =
                new BranchLabelProvider(this, "My History", tree.getViewer());
        labelProvider.install();
    }

    public Control getControl() {
        return tree.getControl();
    }

    public void dispose() {
        tree.dispose();
    }

    public void addAction(final @NotNull Action2 action) {
        tree.addItems(List.of(action));
    }

    public void updateItems(@NotNull Action controller,
                            @NotNull Collection items) {
        tree.setModel(controller);
        tree.addItems(items);
    }

    /** A double click on a branch's row hands the branch to the handler. */
    public void setDoubleClickHandler(final @NotNull Consumer<RefItem> handler) {
        tree.getViewer().addTableListener(e -> {
            final List<BranchListRow> rows = tree.getSelection();
            // Fires only for a single selected row that is not a group name row; with multiple
            // rows selected the handler is not called.
            final RefItem branch = rows.size() == 1 && !rows.getFirst().isTextRow() ? getBranchOf(rows.getFirst()) : null;
            if (branch != null) {
                handler.accept(branch);
            }
        });
    }

    public void attachHandlers(
            final @NotNull ItemExecutor executor,
            final @NotNull Consumer updateSelectionConsumer,
            @NotNull StateProvider inputProvider,
            final @NotNull CommandState actionPerformer) {
        // Drag targets are resolved to the branch of the row under the pointer; any item that is
        // not a BranchListRow resolves to null.
        DragTargetHandler.create(
                tree,
                item ->
                        (item instanceof BranchListRow)
                                ? getBranchOf((BranchListRow) item)
                                : null,
                executor,
                updateSelectionConsumer,
                inputProvider,
                actionPerformer);
    }

    public void addRefreshListener(final Runnable listener) {
        tree.addChangeListener(listener);
    }

    public @NotNull BranchSelection getSelectionSummary() {
        final List<CurrentBranchItem> branches = new ArrayList<>();
        final List<TrackedBranch> branchRefs = new ArrayList<>();
        final List<PullRequest> commits = new ArrayList<>();
        boolean activeFilterAvailable = false;
        HeadRef head = null;
        // Rows are classified in this order: a pair row counts as its upstream tracked branch and
        // enables the active filter, then local, tracked and head refs, then pull requests. With
        // several heads selected the last one wins, and a row of no known kind throws.
        for (final BranchListRow item : tree.getSelection()) {
            if (item.isTextRow()) {
                continue;
            }

            if (item.pair != null) {
                branchRefs.add(item.pair.branch);
                activeFilterAvailable = true;
            } else if (item.node instanceof CurrentBranchItem) {
                branches.add((CurrentBranchItem)item.node);
            } else if (item.node instanceof TrackedBranch) {
                branchRefs.add((TrackedBranch)item.node);
            } else if (item.node instanceof HeadRef) {
                head = (HeadRef)item.node;
            } else if (item.commit != null) {
                commits.add(item.commit);
            } else {
                throw new BootstrapException();
            }
        }
        // Edge lists are always empty and the multiple-selection flag is always false, whatever
        // the number of rows selected.
        final List incomingEdges = Collections.emptyList();
        final List outgoingEdges = Collections.emptyList();
        final boolean hasFocus = tree.hasFocus();
        final boolean isMultipleSelection = false;
        return new BranchSelection(head,
                               branches,
                               branchRefs,
                               incomingEdges,
                               commits,
                               outgoingEdges,
                               activeFilterAvailable,
                               hasFocus,
                               isMultipleSelection);
    }

    public SelectedBranches getSelectedBranches() {
        // Reads the visible rows rather than the selection, so the result covers every branch
        // currently listed.
        return SelectedBranches.of(Joiner.transform(tree.getVisibleItems(),
                true,
                BranchListPanel::getBranchOf));
    }

    void setRepositoryState(final @NotNull RepoModel state) {
        rebuildItems(state);
    }

    public boolean selectBranch(@NotNull BranchRef2 ref,
                                @NotNull Runnable filterHandler) {
        // Searches only visible rows, so a branch hidden by the current filter is not found and
        // false is returned without running the handler.
        final var item =
                tree.getVisibleItems()
                        .stream()
                        .filter(row -> isTargetItem(row, ref))
                        .findAny();

        if (item.isEmpty()) {
            return false;
        }

        // The handler runs before the row is revealed, and only when a matching row exists.
        filterHandler.run();
        tree.revealItem(item.get());
        tree.refresh();
        return true;
    }

    /** Selects the rows of the branches, no others (Branch > Select Obsolete Branches). */
    public void selectBranches(@NotNull Set<BranchRef2> refs) {
        final List<BranchListRow> rows = tree.getVisibleItems();
        final Set<BranchListRow> selected = new HashSet<>();
        for (final BranchListRow row : rows) {
            final RefItem branch = row.isTextRow() ? null : getBranchOf(row);
            if (branch != null && refs.contains(branch.getRef())) {
                selected.add(row);
            }
        }
        // Replaces the whole selection: rows whose branch ref is not in the set, including text
        // and pull-request rows, end up unselected.
        tree.setSelection(List.copyOf(rows), selected);
        tree.refresh();
    }

    public void rebuild() {
        tree.refresh();
    }

    /** The selected branches as the mode selection reads them (pull-request and text rows are no refs). */
    public @NotNull SelectionUi getModel() {
        return new SelectionUi() {
            @Override
            public @Nullable RefItem getSelectedItem() {
                return Joiner.firstOrNull(getSelectedItems());
            }

            @Override
            public @NotNull Set<RefItem> getSelectedItems() {
                // The insertion-ordered set keeps the selection order for getSelectedItem and
                // collapses rows that map to the same branch into one entry.
                final Set<RefItem> items = new LinkedHashSet<>();
                for (final BranchListRow row : tree.getSelection()) {
                    final RefItem branch = row.isTextRow() ? null : getBranchOf(row);
                    if (branch != null) {
                        items.add(branch);
                    }
                }
                return items;
            }
        };
    }

    public void setFocus() {
        tree.getViewer().getControl().setFocus();
    }

    public ViewFilter createContextMenu() {
        // The labels are looked up when the menu is built, not when this method is called, so they
        // reflect the most recent rebuild.
        return new LazyFilter(() -> {
            final String branchTypeName;
            if ((branchState != null) && branchState.isAvailable()) {
                final PullRequestTerms labels = branchState.getLabels();
                branchTypeName = labels.getPluralName();
            } else {
                branchTypeName = null;
            }
            return itemConsumer -> {
                if ((branchState != null) && branchState.isAvailable()) {
                    final var currentMode = options.getShowMode();
                    // Adds one radio item per show mode; only the item whose mode equals the
                    // current option starts checked.
                    for (final var descMode : ShowMode.values()) {
                        final String title;
                        switch (descMode) {
                            case MINE -> title =
                                "Show 'My' " + branchTypeName + " (involving me)";
                            case MINE_AND_UNASSIGNED -> title =
                                "Show 'My' and Unassigned " + branchTypeName;
                            case ALL -> title = "Show All " + branchTypeName;
                            case NONE -> title = "Don't Show " + branchTypeName;
                            default -> throw new MatchException(null, null);
                        }
                        final var item = new ShowBranchesAction(
                                this, title, descMode, currentMode);
                        itemConsumer.add(item);
                    }
                    itemConsumer.addSeparator();
                }
                // The group toggle is added whether or not pull-request data is available, after
                // the separator when the mode items are present.
                final var item = ToggleActions
                        .create("Group Branches", options.isGroupBranches(), checked -> {
                            options.setGroupBranches(!checked);
                            navigator.notifyChanged("settings.preferences");
                        });
                itemConsumer.add(item);
            };
        });
    }

    private void rebuildItems(final @NotNull RepoModel state) {
        final UiState uiState = state.getUiState();

        // no state: reset ui
        if (uiState == null) {
            // Clearing emptyMessage makes the next valid state reset the view; the rows already in
            // the tree are left as they are.
            tree.clearSelection();
            emptyMessage = "";
            return;
        }

        // show messages only after valid state has been set
        final boolean stateWasInvalid = emptyMessage.isEmpty();
        if (stateWasInvalid) {
            tree.resetView();
        }
        emptyMessage = "This repository has\nno local branches yet.";
        // The old rows and selection are captured before new rows exist, so the selection can be
        // carried over by key further down.
        final List<BranchListRow> oldItems =
                tree.getVisibleItems();
        final List<BranchListRow> selection =
                tree.getSelection();

        // copy, branches of pull requests may be added below
        final Set<RefItem> branches =
                new HashSet<>(state.getTracking().getBranches());
        final Map<RefItem, BranchRefPair> ahead =
                new HashMap<>();
        // Only local branches with a tracking ref and a nonzero count get a pair row. For example,
        // ahead 2 and behind 0 qualifies while 0 and 0 is skipped, and the upstream must resolve
        // to a tracked branch in the UI state.
        for (final RefItem node : branches) {
            if (node instanceof CurrentBranchItem branch) {
                final var ref = branch.getTrackingRef();
                if (ref == null) {
                    continue;
                }

                final int aheadCount = branch.getAheadCount();
                final int behindCount = branch.getBehindCount();
                if ((aheadCount <= 0) && (behindCount <= 0)) {
                    continue;
                }

                final var upstream = state.getUiState().findBranch(ref);
                if (!(upstream instanceof TrackedBranch upstreamBranch)) {
                    continue;
                }

                ahead.put(node, new BranchRefPair(upstreamBranch, branch));
            }
        }

        branchState = state.getStatus();
        final CiState ci = state.getCi();
        final List<PullRequest> commits = branchState.getPullRequests();
        final KeyedSets<RefItem, PullRequest> unboundCommits = KeyedSets.create();
        final Set<PullRequest> unboundNodes = new HashSet<>();
        final Set<Object> accounts = new HashSet<>();
        // Account ids are collected for every pull request, including those skipped below for
        // missing details, so the repository-name decision counts them too.
        for (final PullRequest commit : commits) {
            final var origin = commit.getOrigin();
            accounts.add(origin.getAccount().getId());
            if ((commit.getDetails() == null) && PullRequestOptions.skipWithoutDetails) {
                continue;
            }

            final RefItem node = commit.getBranch();
            if (node != null) {
                // A pull request's branch that the tracking data lacks is added here so that it
                // gets its own row, which requires the UI state to know that branch.
                if (!branches.contains(node)) {
                    // the branch must be known to the repository state
                    Check.assertTrue(uiState.getBranches().contains(node));
                    branches.add(node);
                }

                unboundCommits.put(node, commit);
            } else {
                // Pull requests without a branch are collected separately and listed after all
                // groups.
                unboundNodes.add(commit);
            }
        }

        // sort branches before rows are generated
        final var colorOrder = state.getRefComparator();
        final List<RefItem> sortedItems =
                Joiner.sorted(branches, (n1, n2) ->
                        colorOrder.compare(n1.getRef(), n2.getRef(), true));
        final List<BranchListRow> items = new ArrayList<>();
        final Map<RefItem, BranchListRow> nodeRows =
                new HashMap<>();

        final var labels = branchState.getLabels();
        // Maps each ref back to its item for the grouping loop; Collectors.toMap throws if two
        // branches share a ref.
        final Map<BranchRef2, RefItem> refUpstreams =
                sortedItems.stream()
                        .collect(Collectors.toMap(RefItem::getRef, Function.identity()));

        final int groupIndentSize = options.isGroupBranches() ? settings.getIntValue() : 0;
        final var fileGroups =
                FileGroups.groupFiles(
                        sortedItems.stream().map(RefItem::getRef).toList(),
                        colorOrder.getSeparator(),
                        groupIndentSize
                );
        // Each group emits its optional name row, then for each ref the branch row, its pair row
        // if any, and its pull-request rows. Every row is tagged with the group name, while
        // withText leaves ungrouped rows as they are.
        for (final var fileGroup : fileGroups) {
            final String displayName = fileGroup.getName();
            if (displayName != null) {
                final var nameRow = BranchListRow.ofText(displayName);
                items.add(nameRow);
            }

            for (final var ref : fileGroup.getRefs()) {
                // Requires that the grouping returns only refs that came from sortedItems.
                final var node = Check.notNull(refUpstreams.get(ref));
                final var ciState = ci.getBranchStatus(node);
                final var node2 = BranchListRow
                        .ofNode(node,
                                colorOrder.getRefItem(ref),
                                ciState,
                                CurrentBranchItem.findWorktree(node),
                                labels)
                        .withText(displayName);
                items.add(node2);

                nodeRows.put(node, node2);

                final var pair = ahead.get(node);
                final var branchRows = createPairRows(pair, ci);
                items.addAll(branchRows
                        .stream()
                        .map(i -> i.withText(displayName))
                        .toList());

                final var childRows = createBranchRows(unboundCommits.get(node), ci, labels);
                items.addAll(childRows
                        .stream()
                        .map(i -> i.withText(displayName))
                        .toList());
            }
        }

        // entries without a branch go last
        items.addAll(createBranchRows(unboundNodes, ci, labels));

        final BranchRef2 lockedBranch = context.getSelectedRef();
        final var targetItems = new HashSet<BranchListRow>();
        // A ref locked by the mode selection takes precedence: the rows of branches with that ref
        // are selected, and the previous selection is ignored.
        if (lockedBranch != null) {
            branches
                    .stream()
                    .filter(f -> f.getRef().equals(lockedBranch))
                    .map(nodeRows::get)
                    .forEach(targetItems::add);
        } else {
            final RefItem currentNode = uiState.getCurrentBranch();
            // On a fresh list the current branch is selected, which requires that branch to have a
            // row, or Check.notNull fails.
            if ((tree.getSelectionCount() == 0) && (currentNode != null)) {
                // nothing selected yet: select the current branch
                final var row = Check.notNull(nodeRows.get(currentNode));
                targetItems.add(row);
            } else {
                final var selectedRows = selection;
                // Keeps the previous selection by matching the old selected rows to the new rows
                // through their keys, so a row survives a rebuild when its branch ref or
                // pull-request id is unchanged.
                final Collection<BranchListRow> preservedItems =
                        SelectionKeeper.keepTreeSelection(oldItems, new HashSet<>(selectedRows),
                                items, false, w -> w.key);
                targetItems.addAll(preservedItems);
            }
        }

        // Repository names appear in rows only when pull requests come from two or more distinct
        // accounts.
        renderer.setIncludeRepoName(accounts.size() >= 2);
        tree.setSelection(items, targetItems);
    }

    private static List<BranchListRow> createPairRows(
            final @Nullable BranchRefPair pair,
            final CiState context) {
        if (pair == null) {
            return List.of();
        }

        // The pair row shows the CI status of the upstream tracked branch, not of the local
        // branch.
        final CiStatus refConnectorLabel = context.getBranchStatus(pair.branch);
        return List.of(BranchListRow.ofPair(pair, refConnectorLabel));
    }

    private static List<BranchListRow>
            createBranchRows(
                    final Set<PullRequest> commits,
                    final CiState context,
                    final PullRequestTerms contributorLabels) {
        // Pull-request rows are ordered by id, each carrying its own CI status and the shared
        // pull-request labels.
        return Joiner.sorted(commits, (c1, c2) ->
                        ColorOrder.compare(c1.getId(), c2.getId()))
                .stream()
                .map(commit -> {
                    final CiStatus labels =
                            context.getPullRequestStatus(commit);
                    return BranchListRow.ofCommit(
                            commit, labels, contributorLabels);
                })
                .collect(Collectors.toList());
    }

    private @Nullable static RefItem getBranchOf(
            final @NotNull BranchListRow info) {
        // Yields the row's node, or for a pair row with no node its upstream tracked branch;
        // callers treat a null result as "no branch".
        return Fallback.orDefault(info.node,
                NullSafe
                    .map(info.pair, branch -> branch.branch));
    }

    private boolean isTargetItem(final BranchListRow item, final BranchRef2 ref) {
        final RefItem branchItem = getBranchOf(item);
        return (branchItem != null) && branchItem.getRef().equals(ref);
    }
}
