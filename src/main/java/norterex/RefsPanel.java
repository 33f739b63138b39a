/*
 * Builds the refs view, a search field header above a tree of branches, tags, remotes and stashes.
 * Typing goes through RefsFilterForm into RefFilter, and the filter's listener calls refresh.
 * setSnapshot and sort changes also call refresh, which rebuilds the tree from the snapshot's
 * UiState, sorts it by date or name, and carries the selection over. The other public methods wire
 * outside actions to the tree and expose the selection as a BranchSelection or a SelectionUi.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RefsPanel {
  @NotNull
  private final WorktreeManager resources;
  private final ModeSelectionController repoManager;
  private final TreeViewPanel table;
  final RefTreeRenderer model;
  private final Composite container;
  private final RefSearchBar searchBar;

  /**
   * Shared with RefsMenuProvider, which reads and sets showTags through this field.
   */
  final RefFilter filter;
  final ConfigStore settings;
  /**
   * Written by SortMenuItem before it calls refresh, and loaded from settings by setSnapshot.
   */
  RefSortMode sortMode;
  @Nullable
  private RepoModel snapshot;
  /**
   * Supplies the tree's empty-content text. An empty value also means no data has been shown yet,
   * which refresh uses to decide when to reset the view.
   */
  private String emptyMessage = "";

  public RefsPanel(@NotNull ModeSelectionController repoManager,
                   @NotNull ConnectorColors connectorColors,
                   @NotNull RefFilter filter,
                   @NotNull WorktreeManager resources,
                   ColorLookup colorLookup,
                   @NotNull ConfigStore settings,
                   @NotNull Composite parent) {
    this.repoManager = repoManager;
    this.filter = filter;
    this.resources = resources;
    this.settings = settings;

    container = WidgetSetup.createComposite(parent);

    Color defaultBullet = colorLookup.getColor("graph.ref.border");
    Color dimmedForeground = colorLookup.getColor("graph.aheadBehindDimmedForeground");

    model = new RefTreeRenderer(this, connectorColors, defaultBullet, dimmedForeground, container);
    table = new TreeViewPanel(
        model,
        container,
        (item0, item1) -> {
          // Two nodes count as the same only within one kind: refs by their ref, URL nodes and
          // stashes by string form, and local groups by name. Nodes of different kinds are never
          // equal.
          if (Objects.equals(item0, item1)) {
            return true;
          }
          if (item0 == null || item1 == null) {
            return false;
          }

          switch (item0) {
            case RefNode refNode0 when item1 instanceof RefNode refNode1 -> {
              return refNode0.item.getRef().equals(refNode1.item.getRef());
            }
            case UrlNode urlNode0 when item1 instanceof UrlNode urlNode1 -> {
              return urlNode0.toString().equals(urlNode1.toString());
            }
            case StashNode stashNode0 when item1 instanceof StashNode stashNode1 -> {
              return stashNode0.stash.toString().equals(stashNode1.stash.toString());
            }
            case LocalGroupNode localNode0 when item1 instanceof LocalGroupNode localNode1 -> {
              return localNode0.name.equals(localNode1.name);
            }
            default -> {
              return false;
            }
          }
        });
    table.reload();
    table.setContentSupplier(() -> emptyMessage);

    RefsLabelProvider labelProvider = new RefsLabelProvider(this, "all branches and tags", table.getViewer());
    labelProvider.install();

    searchBar = RefSearchBar.create();

    ChangeBatch searchField = searchBar.createField("Filter or Tag Search", true, container);

    RefsFilterForm filterForm = new RefsFilterForm(this, searchBar, table.getViewer(), null, settings, filter);
    SearchOptions searchSettings = new SearchOptions();
    // Restores the regex option from the key RefsFilterForm writes whenever the filter changes.
    searchSettings.setRegEx(settings.getBoolean("std.refsForm.regEx", false));
    filterForm.setOptions(searchSettings);
    filterForm.initialize();
    filterForm.attach((SearchField) searchField.second);

    ControlThemes.setSkinClass("inherit", ((SearchField) searchField.second).getControl());

    SectionBuilder filterSection = SectionBuilder.create(container);
    filterSection.setHeader((Control) searchField.first);
    filterSection.setContent(table.getControl());

    // Every filter change, whether the search term or showTags, rebuilds the tree.
    filter.addListener(filter1 -> refresh());
  }

  public Control getControl() {
    return container;
  }

  public void clear() {
    container.dispose();
    // With the snapshot gone, the next setSnapshot loads the sort mode from settings again.
    snapshot = null;
  }

  public void addCommand(@NotNull Action2 command) {
    table.applyFilter(command);
  }

  public void setLeaveHandler(@NotNull Runnable leaveHandler) {
    setTabNextAction(leaveHandler);
  }

  public void setTabNextAction(@NotNull Runnable tabNextAction) {
    table.getViewer().getControl().addListener(
        SWT.Traverse,
        event -> {
          // Only forward Tab traversal is taken over. doit is set to false so the default focus
          // move does not also happen.
          if (event.detail == SWT.TRAVERSE_TAB_NEXT) {
            tabNextAction.run();
            event.doit = false;
          }
        });
  }

  /** A double click or Enter in the tree runs the default item of the group (a menu like MenuBuilder.createActionGroup's). */
  public void setMenu(@NotNull Action group) {
    table.getViewer().addTableListener(event -> {
      // A temporary menu is built for each event. Its default item is run, or its only item when
      // there is exactly one, and then only if that item is enabled. The finally block disposes
      // the menu even when filling it throws.
      Menu menu = new Menu(table.getControl());
      try {
        group.fillMenu(new ActionSink(false, menu));
        MenuItem item = menu.getDefaultItem() != null ? menu.getDefaultItem() : menu.getItemCount() == 1 ? menu.getItem(0) : null;
        if (item != null && item.isEnabled()) {
          item.notifyListeners(SWT.Selection, new Event());
        }
      } finally {
        menu.dispose();
      }
    });
  }

  public void setContextMenu(@NotNull Action menuHandler, @NotNull Collection keywords) {
    table.setModel(menuHandler);
    table.addItems(keywords);
  }

  public void bindSelection(@NotNull ItemExecutor itemExecutor,
                            @NotNull Consumer commandConsumer,
                            @NotNull StateProvider stateProvider,
                            @NotNull CommandState commandState) {
    DragTargetHandler.create(
        table,
        item -> item instanceof RefNode ? ((RefNode) item).item : null,
        itemExecutor,
        commandConsumer,
        stateProvider,
        commandState);
  }

  public void addRefreshListener(Runnable listener) {
    table.addChangeListener(listener);
  }

  @NotNull
  public BranchSelection collectSelection() {
    List<CurrentBranchItem> currentBranches = new ArrayList<>();
    List<TrackedBranch> remoteBranches = new ArrayList<>();
    List<TaggedItem> tags = new ArrayList<>();
    HeadRef upstreamItem = null;
    List urls = new ArrayList<>();

    // Selected ref nodes are sorted by kind, and only the last HeadRef seen is kept. URL nodes
    // contribute their remote, other nodes are skipped, and any other ref item kind throws.
    for (RefTreeNode item : (List<RefTreeNode>) table.getSelection()) {
      if (item instanceof RefNode refItem) {
        switch (refItem.item) {
          case CurrentBranchItem currentBranch -> currentBranches.add(currentBranch);
          case TrackedBranch remoteBranch -> remoteBranches.add(remoteBranch);
          case HeadRef upstreamItem1 -> upstreamItem = upstreamItem1;
          case TaggedItem tag -> tags.add(tag);
          default -> throw new BootstrapException();
        }
      } else if (item instanceof UrlNode urlItem) {
        urls.add(urlItem.remote);
      }
    }

    // Counts as focused when either the tree or the search text has focus.
    boolean isFocused = table.hasFocus() || searchBar.getTextControl().isFocusControl();

    return new BranchSelection(
        upstreamItem,
        currentBranches,
        remoteBranches,
        tags,
        Collections.emptyList(),
        urls,
        false,
        false,
        isFocused);
  }

  public RefSupplier getVisibleRefs() {
    // The visible items are copied now. The returned supplier maps that fixed list to the refs of
    // its ref nodes each time it is called.
    List<RefTreeNode> items = List.copyOf(table.getVisibleItems());
    return () -> items
        .stream()
        .map(item -> item instanceof RefNode ? ((RefNode) item).item.getRef() : null)
        .filter(item -> item != null)
        .collect(Collectors.toSet());
  }

  public boolean selectRef(@NotNull BranchRef2 ref, @NotNull Runnable expandUI) {
    // If the filter hides the ref, the search text is set to "*" and the predicate replaced by one
    // that accepts everything, so the ref can appear before the lookup.
    boolean clearFilter = !filter.isVisible(ref);
    if (clearFilter) {
      searchBar.setText("*");
      filter.setFilter(s -> true);
      refresh();
    }

    Optional<RefTreeNode> first = table.getVisibleItems().stream().filter(item -> item instanceof RefNode node && node.item.getRef().equals(ref)).findAny();
    // Returns false without expanding anything when no visible ref node matches the ref.
    if (first.isEmpty()) {
      return false;
    }

    expandUI.run();
    table.revealItem(first.get());
    table.refresh();
    return true;
  }

  void setSnapshot(@NotNull RepoModel snapshot) {
    // The sort mode is loaded only when there was no snapshot, that is on the first call or after
    // clear. refresh needs it as soon as a snapshot exists.
    if (this.snapshot == null) {
      sortMode = RefSortMode.load(settings);
    }
    this.snapshot = snapshot;
    refresh();
  }

  /** The selected refs as the mode selection reads them (remotes and headings are no refs). */
  @NotNull
  public SelectionUi getModel() {
    return new SelectionUi() {
      @Override
      @Nullable
      public RefItem getSelectedItem() {
        return Joiner.firstOrNull(getSelectedItems());
      }

      @Override
      @NotNull
      public Set<RefItem> getSelectedItems() {
        // Reads the live tree selection on every call. The LinkedHashSet keeps the tree order and
        // drops repeated items, and non-ref nodes are left out.
        Set<RefItem> items = new LinkedHashSet<>();
        for (RefTreeNode item : (List<RefTreeNode>) table.getSelection()) {
          if (item instanceof RefNode node) {
            items.add(node.item);
          }
        }
        return items;
      }
    };
  }

  public void setFocus() {
    table.getViewer().getControl().setFocus();
  }

  public void resetFilter() {
    searchBar.reset();
  }

  public ViewFilter createMenu() {
    return new LazyFilter(() -> new RefsMenuProvider(this));
  }

  final void refresh() {
    UiState refs = null;
    ConversationRef repoInfo = null;
    if (snapshot != null) {
      refs = snapshot.getUiState();
      repoInfo = snapshot.getRepoInfo();
    }

    // Without a UI state or repository info, the selection is cleared and the empty message
    // blanked, so the next data causes a view reset.
    if (refs == null || repoInfo == null) {
      table.clearSelection();
      emptyMessage = "";
      return;
    }

    if (emptyMessage.isEmpty()) {
      table.resetView();
    }
    // The message distinguishes a filter that hides everything from a repository that has no refs
    // at all.
    emptyMessage = refs.hasRefs()
        ? "No ref matches the filter."
        : "This repository has\nno branches or tags yet.";

    // Captured before the rebuild so the old selection can be mapped onto the new nodes.
    List<RefTreeNode> visibleItems = table.getVisibleItems();
    List<RefTreeNode> selectedItems = table.getSelection();

    Set<RefItem> filteredRefs = filter.filterRefs(refs);

    RefComparator comparator = snapshot.getRefComparator();
    boolean sortByDate = sortMode == RefSortMode.BY_DATE;
    Comparator<RefItem> alphabetComparator = (item0, item1) -> comparator.compare(item0.getRef(), item1.getRef(), false, sortMode == RefSortMode.BY_NAME_NUMBERS_REVERSED);

    // The renderer gets the current state and tracking data before the new nodes are set.
    model.selection = refs;
    model.currentItems = snapshot.getTracking();

    RefTree items;
    Remotes remotes = repoInfo.getRemotes();
    if (sortByDate) {
      items = RefTree.ofSorted(filteredRefs
              .stream()
              .sorted((item0, item1) -> {
                // Newest first, because the comparison is negated. For dates of 1000 and 2000 ms,
                // Long.compare gives -1 and the order becomes 1, so the 2000 ref comes first. Refs
                // without a date count as 0 and sort last, and equal dates fall back to name
                // order.
                int order = Long.compare(dateMillis(item0.getCommit()), dateMillis(item1.getCommit()));
                if (order != 0) {
                  return -order;
                }
                return alphabetComparator.compare(item0, item1);
              })
              .collect(Collectors.toList()));
    } else {
      // Name sorting builds the tree from the filtered refs and the repository's remotes.
      items = RefTree.ofSet(filteredRefs, remotes, alphabetComparator, sortMode == RefSortMode.BY_NAME_NUMBERS_REVERSED);
    }
    List<RefTreeNode> treeItems = items.getNodes();

    Set<RefTreeNode> newSelection;
    BranchRef2 selectedRef = repoManager.getSelectedRef();
    // A ref selected in the mode selection overrides the previous selection, so only the nodes for
    // that ref are selected.
    if (selectedRef != null) {
      newSelection = treeItems
          .stream()
          .filter(item -> item instanceof RefNode node && node.item.getRef().equals(selectedRef))
          .collect(Collectors.toSet());
    } else {
      // Otherwise the previous selection is kept by key: the ref, the remote name, the stash, or
      // the constant "local" for the local group. Any other node kind throws.
      newSelection = SelectionKeeper.keepTreeSelection(
          visibleItems,
          new HashSet<>(selectedItems),
          treeItems,
          false,
          (Function<RefTreeNode, Object>) item -> {
            if (item instanceof RefNode) {
              return ((RefNode) item).item.getRef();
            } else if (item instanceof UrlNode) {
              return ((UrlNode) item).remote.getName();
            } else if (item instanceof StashNode) {
              return ((StashNode) item).stash;
            } else if (item instanceof LocalGroupNode) {
              return "local";
            } else {
              throw new BootstrapException();
            }
          });
    }

    table.setSelection(treeItems, newSelection);
  }

  public static long dateMillis(CommitInfo commit) {
    Date date = commit.getDate();
    // A commit without a date gives 0, which places it last in date order.
    return date != null ? date.getTime() : 0L;
  }
}
