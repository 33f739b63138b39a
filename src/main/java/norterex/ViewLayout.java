/*
 * Builds the window's widget tree of stack panels and weighted sashes, and switches which control
 * each stack shows when the view changes. A sidebar stack (topTree) holds the history, agent or
 * working-directory host. The main stack (bottomTree) holds either the changes split or the agent
 * control panel. Inside the changes split, one stack picks the graph or working-tree split and
 * another picks the matching changes panel. Named panels are registered as they are created so
 * their children can be counted. The changes split weights are saved and restored under separate
 * config keys for each layout variant, and only when the layout feature is enabled.
 */
package norterex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ViewLayout {

    /**
     * Read once when the class loads. When it is false, the save, restore and variant-switch
     * methods do nothing.
     */
    public static final boolean ENABLED = new LayoutFeature().isEnabled();

    /**
     * Every panel made by createPanel, in creation order. It feeds getFirstChildCount and
     * checkChildCount.
     */
    private final List panels;
    private final ListenerList listeners;

    private final StackPanel root;
    private final Composite mainComposite;

    private final WeightedSash mainSplit;
    private final PaneHeader topPane;
    private final PaneHeader bottomPane;
    private final StackPanel topTree;
    private final StackPanel bottomTree;

    private final WtDirHost wtDirProvider;
    private final AgentHost agentProvider;
    private final StackPanel wtDirPanel;
    private final HistorySidebar historyProvider;
    private final StackPanel historyPanel;
    private final StackPanel refsPanel;
    private final StackPanel stashesPanel;
    private final StackPanel reflogPanel;
    private final StackPanel compactAgentPanel;
    private final StackPanel agentPanel;

    private final StackPanel graphHolder;
    private final WeightedSash graphSplit;
    private final WeightedSash wtSplit;
    private final StackPanel agentControlPanel;
    private final StackPanel graphPanel;
    private final StackPanel graphCommitPanel;
    private final StackPanel graphFilesPanel;
    private final StackPanel graphChangesPanel;
    private final StackPanel wtFilesPanel;
    private final StackPanel wtCommitPanel;
    private final StackPanel wtChangesPanel;
    private final StackPanel changesHolder;
    private final StackPanel statusBarPanel;
    private final WeightedSash changesSplit;
    private final StackPanel cloningPanel;

    private final ConfigStore configStore;

    /**
     * Picks which stored pair of changes-split weights applies: the keys end in "1" when true and
     * "2" when false.
     */
    private boolean layout1;
    /**
     * The view last passed to applyView. setWtDetailsShown reapplies it.
     */
    @NotNull
    private ViewType view = ViewType.history;
    // View > Show Details: whether the Local Files view shows its file details below the files
    private boolean wtDetailsShown = true;

    /**
     * Replaced by setFilters. The lazy filters handed to the sidebar read these fields on each
     * call, so a replacement takes effect without registering again.
     */
    private ViewFilter historyFilter;
    private ViewFilter refsFilter;
    private ViewFilter reflogFilter;

    ViewFilter agentFilter;

    public ViewLayout(Composite parent, StateProvider viewCoordinator, boolean withStashesPanel, ConfigStore configStore) {
        this.panels = new ArrayList();
        this.listeners = new ListenerList();
        this.historyFilter = ViewFilter.NONE;
        this.refsFilter = ViewFilter.NONE;
        this.reflogFilter = ViewFilter.NONE;
        this.agentFilter = ViewFilter.NONE;

        this.configStore = configStore;

        root = new StackPanel( parent );
        mainComposite = WidgetSetup.createComposite( root );
        // root is a stack of the main composite and the cloning panel; setOperation picks one of
        // them.
        cloningPanel = new StackPanel( root );

        root.show(mainComposite);

        final WeightedSash resizable = mainSplit = new WeightedSash(mainComposite, SWT.HORIZONTAL);

        final Composite sashComposite0 = WidgetSetup.createComposite( resizable );
        // The sidebar and main area start at a 1:6 weight ratio, the same defaults resetSashes
        // uses.
        resizable.setWeight(sashComposite0, 1);
        topPane = PaneHeader.create( sashComposite0, true );
        topTree = new StackPanel( sashComposite0 );
        sashComposite0.setLayout(new PaneLayout(topPane, topTree, true));

        Composite sashComposite1 = WidgetSetup.createComposite( resizable );
        resizable.setWeight(sashComposite1, 6);
        bottomPane = PaneHeader.create( sashComposite1, true );
        bottomTree = new StackPanel( sashComposite1 );
        sashComposite1.setLayout(new PaneLayout(bottomPane, bottomTree, false));

        // The changes split is vertical: the inner split (graph or working tree) on top and
        // changesHolder below, each at weight 1. saveLayout relies on this order when it reads
        // weights[0] as Top.
        changesSplit = new WeightedSash(bottomTree, SWT.VERTICAL);
        final WeightedSash changesInnerSplit = new WeightedSash(changesSplit, SWT.HORIZONTAL);
        changesSplit.setWeight(changesInnerSplit, 1);

        wtDirProvider = new WtDirHost( topTree );
        wtDirPanel = createPanel( "wtDir", wtDirProvider.getComposite() );
        wtDirProvider.setPanel( wtDirPanel );

        historyProvider = new HistorySidebar( topTree, withStashesPanel, true );
        historyPanel = createPanel( "myHistory", historyProvider.getComposite() );

        // Passes a supplier rather than the current filter, so later setFilters calls are seen.
        historyProvider.setHistoryPanel( historyPanel, new LazyFilter(() -> historyFilter.get() ) );

        // The refs, compact-agent, stashes and reflog panels share the history host's composite as
        // parent; the host's showView picks which one is visible.
        refsPanel = createPanel( "refs", historyProvider.getComposite() );
        historyProvider.setRefsPanel( refsPanel, new LazyFilter( () -> refsFilter.get() ) );

        compactAgentPanel = createPanel( "compactAgent", historyProvider.getComposite() );
        historyProvider.setCompactAgentPanel( compactAgentPanel, ViewFilter.NONE );

        // Without stashes, stashesPanel stays null and its getter returns null.
        if (withStashesPanel) {
            stashesPanel = createPanel( "stashes", historyProvider.getComposite() );
            historyProvider.setStashesPanel( stashesPanel );
        } else {
            stashesPanel = null;
        }

        reflogPanel = createPanel( "reflog", historyProvider.getComposite() );

        historyProvider.setReflogPanel( reflogPanel, new LazyFilter( () -> reflogFilter.get() ) );

        agentProvider = new AgentHost( topTree );
        agentPanel = createPanel( "agent", agentProvider.getComposite() );

        agentProvider.setPanel( agentPanel, new AgentFilterSource( this ) );

        historyProvider.setCoordinator( viewCoordinator );

        agentControlPanel = createPanel( "agentControl", bottomTree );

        // graphHolder stacks the graph split and the working-tree split; applyView shows the one
        // that belongs to the view.
        graphHolder = new StackPanel( changesInnerSplit );
        changesInnerSplit.setWeight( graphHolder, 6 );

        graphSplit = new WeightedSash(graphHolder, SWT.HORIZONTAL);
        graphPanel = createPanel( "graph", graphSplit );
        graphSplit.setWeight( graphPanel, 4 );

        final WeightedSash graphCommitSplit = new WeightedSash( graphSplit, SWT.VERTICAL );
        graphSplit.setWeight( graphCommitSplit, 2 );

        graphCommitPanel = createPanel( "graphCommit", graphCommitSplit );
        graphFilesPanel = createPanel( "graphFiles", graphCommitSplit );

        // The working-tree split sits in the same stack as the graph split, at a 2:1 ratio of
        // files to commit.
        wtSplit = new WeightedSash(graphHolder, SWT.HORIZONTAL);
        wtFilesPanel = createPanel( "wtFiles", wtSplit );
        wtSplit.setWeight(wtFilesPanel, 2);

        wtCommitPanel = createPanel( "wtCommit", wtSplit );
        wtSplit.setWeight(wtCommitPanel, 1);

        changesHolder = new StackPanel( changesSplit );
        changesSplit.setWeight(changesHolder, 1);

        graphChangesPanel = createPanel( "graphChanges", changesHolder );
        wtChangesPanel = createPanel( "wtChanges", changesHolder );

        statusBarPanel = createPanel( "statusBar", mainComposite );

        LayoutBuilder builder = LayoutBuilder.create(mainComposite);

        builder.fill(resizable);
        // The sash area fills the main composite, and the status bar panel is added after it.
        builder.add( (Control) statusBarPanel );

        // Applies the default view before the stored layout variant is read and its weights are
        // restored.
        applyView( ViewType.history );

        this.layout1 = configStore.getBoolean( "std.layout.layout1", true );

        restoreLayout();
    }

    public Control getRoot() {
        return root;
    }

    public PaneHeader getTopPane() {
        return topPane;
    }

    public PaneHeader getBottomPane() {
        return bottomPane;
    }

    public StackPanel getDirPanel() {
        return wtDirPanel;
    }

    public Composite getHistoryPanel() {
        return (Composite) historyPanel;
    }

    public StackPanel getRefsPanel() {
        return refsPanel;
    }

    @Nullable
    public Composite getStashesPanel() {
        return stashesPanel;
    }

    @Nullable
    public StackPanel getReflogPanel() {
        return reflogPanel;
    }

    public StackPanel getAgentPanel() {
        return agentPanel;
    }

    @NotNull
    public StackPanel getCompactAgentPanel() {
        return compactAgentPanel;
    }

    public StackPanel getAgentControlPanel() {
        return agentControlPanel;
    }

    public Composite getGraphPanel() {
        return graphPanel;
    }

    public Composite getGraphCommitPanel() {
        return graphCommitPanel;
    }

    public Composite getGraphFilesPanel() {
        return graphFilesPanel;
    }

    public Composite getGraphChangesPanel() {
        return graphChangesPanel;
    }

    public Composite getWtFilesPanel() {
        return wtFilesPanel;
    }

    public Composite getWtCommitPanel() {
        return wtCommitPanel;
    }

    public Composite getWtChangesPanel() {
        return wtChangesPanel;
    }

    public Composite getStatusBarPanel() {
        return statusBarPanel;
    }

    public StackPanel getCloningPanel() {
        return cloningPanel;
    }

    /**
     * Points each stack at the control the view needs and lays the tree out again only if some
     * stack changed. History-family views use the history host with the graph panels. agentFull
     * uses the agent host and its control panel. wt uses the working-directory host with the
     * working-tree panels.
     */
    public void applyView(@NotNull ViewType view) {
        boolean layoutNeeded = false;
        this.view = view;

        switch (view) {
            case refs:
            case history:
            case stashes:
            case reflog:
            case agentCompact:
                layoutNeeded |= updateControl(this.historyProvider.getComposite(), topTree);
                layoutNeeded |= updateControl(changesSplit, bottomTree);
                layoutNeeded |= updateControl(graphSplit, graphHolder);
                layoutNeeded |= updateControl(graphChangesPanel, changesHolder);
                break;
            case agentFull:
                layoutNeeded |= updateControl(agentProvider.getComposite(), topTree);
                layoutNeeded |= updateControl(agentControlPanel, bottomTree);
                break;
            case wt:
                layoutNeeded |= updateControl(wtDirProvider.getComposite(), topTree);
                layoutNeeded |= updateControl(changesSplit, bottomTree);
                layoutNeeded |= updateControl(wtSplit, graphHolder);
                layoutNeeded |= updateControl(wtChangesPanel, changesHolder);
                break;
            default:
                throw new BootstrapException();
        }

        // Only the history-family views pick a panel inside the history host.
        if (view != ViewType.wt && view != ViewType.agentFull) {
            layoutNeeded |= historyProvider.showView( view );
        }
        // With the working-tree details hidden, the inner split (graphHolder's parent) is
        // maximized, which hides changesHolder. Passing null restores both parts.
        changesSplit.setMaximizedControl(view == ViewType.wt && !wtDetailsShown ? graphHolder.getParent() : null);

        if (layoutNeeded) {
            root.layout(false, true);
        }
    }

    /**
     * Backs the View > Show Details toggle. The setter reapplies the current view so the maximized
     * state changes at once.
     */
    boolean isWtDetailsShown() {
        return wtDetailsShown;
    }

    void setWtDetailsShown(boolean shown) {
        wtDetailsShown = shown;
        applyView(view);
    }

    /** The place of the agent view's footer (its control panel): the lower part of the window. */
    @NotNull
    public Composite getAgentFooterParent() {
        return bottomTree;
    }

    /** With the agent mode off, an agent view still shown gives way to the history view. */
    public void setAgentEnabled(boolean enabled) {
        // Enabling changes nothing, and disabling has no effect while a non-agent view is shown.
        if (!enabled && (view == ViewType.agentFull || view == ViewType.agentCompact)) {
            applyView(ViewType.history);
        }
    }

    /** Lays the shown panes out again, after the view or what the panes show changed. */
    public void updateLayout() {
        root.layout(true, true);
    }

    /** Sets the sashes between sidebar and panes, graph and commit, working-tree files and commit, panes and changes. */
    public void resetSashes(@NotNull LayoutWeights main, @NotNull LayoutWeights graph, @NotNull LayoutWeights wt, @NotNull LayoutWeights changes) {
        // Each orElse supplies default weights: 1:6, 4:2 and 2:1.
        mainSplit.setWeights(main.orElse(1, 6));
        graphSplit.setWeights(graph.orElse(4, 2));
        wtSplit.setWeights(wt.orElse(2, 1));
        // The changes default is the stored pair for the current variant, or 1:1 when nothing is
        // stored. For example, with layout1 true the keys are "std.layout.changesSplitWeight1Top"
        // and "...1Bottom".
        final String configKey = "std.layout.changesSplitWeight" + (layout1 ? "1" : "2");
        changesSplit.setWeights(changes.orElse(configStore.getInt(configKey + "Top", 1), configStore.getInt(configKey + "Bottom", 1)));
    }

    public void setHistoryActive(boolean active) {
        this.historyProvider.setActive( active );
    }

    public void setOperation(@Nullable OpenKind operation) {
        // Any operation other than cloning, null included, shows the main composite.
        if (operation == OpenKind.cloning) {
            this.root.show( this.cloningPanel );
        } else {
            this.root.show( this.mainComposite );
        }
    }

    /**
     * Puts each supplied control into its panel, then applies the view, so the panels are filled
     * before any stack switches to them. Stashes, reflog and cloning views are optional and are
     * skipped when absent.
     */
    public void setViews(final Control historyView, final Control refsView, @Nullable final Control stashesView, @Nullable final Control reflogView, final Control agentFullView, final Control agentControlView, @NotNull final Control agentCompactView, final Control graphView, final Control graphCommitView, final Control graphFilesView, final Control graphChangesView, final Control wtFilesView, final Control wtDirView, final Control wtCommitView, final Control wtChangesView, final Control statusBarView, @Nullable final Control cloningView, final ViewType view, @Nullable OpenKind operation) {
        setOperation( operation );

            this.historyPanel.show( historyView );
            this.refsPanel.show( refsView );

            if( this.stashesPanel != null && stashesView != null ) {
                this.stashesPanel.show( stashesView );
            }

            if( this.reflogPanel != null && reflogView != null ) {
                this.reflogPanel.show( reflogView );
            }

            this.agentPanel.show( agentFullView );
            this.agentControlPanel.show( agentControlView );

            this.compactAgentPanel.show( agentCompactView );

            this.graphPanel.show( graphView );
            this.graphCommitPanel.show( graphCommitView );
            this.graphFilesPanel.show( graphFilesView );
            this.graphChangesPanel.show( graphChangesView );

            this.wtFilesPanel.show( wtFilesView );
            this.wtDirPanel.show( wtDirView );
            this.wtCommitPanel.show( wtCommitView );
            this.wtChangesPanel.show( wtChangesView );

            this.statusBarPanel.show( statusBarView );

        if( cloningView != null ) {
            this.cloningPanel.show( cloningView );
        }

        applyView( view );
    }

    public void setFilters(@NotNull final ViewFilter historyFilter, @NotNull final ViewFilter refsFilter, @NotNull final ViewFilter reflogFilter, @NotNull final ViewFilter agentFilter) {
        this.historyFilter = historyFilter;
        this.refsFilter = refsFilter;
        this.reflogFilter = reflogFilter;
        this.agentFilter = agentFilter;

        // Only the agent host is refreshed here. The other three filters are read lazily through
        // the suppliers set up in the constructor.
        this.agentProvider.refresh();
    }

    public int getFirstChildCount() {
        // The first registered panel is the working-directory panel. The list is never empty once
        // the constructor has run.
        final StackPanel composite = (StackPanel) panels.getFirst();

        return composite.getChildren().length;
    }

    /**
     * Asserts that every registered panel has exactly size children, and names the failing panel
     * in the message.
     */
    public void checkChildCount(int size) {
        for (Iterator iterator = panels.iterator(); iterator.hasNext(); ) {
            final StackPanel composite = (StackPanel) iterator.next();

            Check.assertTrue(size == composite.getChildren().length, (String) composite.getData("name"));
        }
    }

    public void addListener(LayoutListener listener) {
        this.listeners.add(listener);
    }

    public boolean isLayout1() {
        return layout1;
    }

    /**
     * Saves the outgoing variant's weights before switching, so each variant keeps its own split.
     * It then restores the incoming variant's weights and notifies listeners. It does nothing when
     * the feature is off or the value is unchanged.
     */
    public void setLayout1(boolean newValue) {
        if (!ENABLED) {
            return;
        }

        if (newValue == layout1) {
            return;
        }

        saveLayout();

        layout1 = newValue;

        restoreLayout();
    }

    /**
     * Stores the current variant flag and the changes split's two weights. Top is the inner split
     * and Bottom is changesHolder.
     */
    public void saveLayout() {
        if (!ENABLED) {
            return;
        }

        configStore.setBoolean("std.layout.layout1", layout1);

        final String configKey = "std.layout.changesSplitWeight" + (layout1 ? "1" : "2");
        int[] weights = changesSplit.getWeights();

        configStore.setInt(configKey + "Top", weights[0]);
        configStore.setInt(configKey + "Bottom", weights[1]);
    }

    public void reloadHistory() {
        this.historyProvider.reload();
    }

    void restoreLayout() {
        if (!ENABLED) {
            return;
        }

        // Missing keys default to weight 1, giving an even split.
        final String configKey = "std.layout.changesSplitWeight" + (layout1 ? "1" : "2");

        changesSplit.setWeights(new int[]{configStore.getInt(configKey + "Top", 1), configStore.getInt(configKey + "Bottom", 1)});
        // The split is laid out at once so the new weights show before listeners are told.
        changesSplit.layout(false);

        listeners.fire(this);
    }

    /**
     * Tags the panel with its name for assertion messages and registers it in panels.
     */
    private StackPanel createPanel(String name, Composite parent) {
        StackPanel panel = new StackPanel(parent);
        panel.setData("name", name);

        panels.add(panel);
        return panel;
    }

    /**
     * Compares by identity. It returns true only when the stack switched to another control, which
     * tells applyView that a layout is needed.
     */
    private boolean updateControl(Control control, StackPanel composite) {
        Control previousControl = composite.getShown();
        if (previousControl == control) {
            return false;
        }

        composite.show(control);

        return true;
    }
}
