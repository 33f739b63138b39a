/*
 * Tracks which graph nodes are expanded and wires up the keyboard actions that change them. create
 * must run on the UI thread; it registers one ExpansionAction for two repository events and binds
 * collapse and expand handlers to two keys on the repository control. There are two pieces of
 * state: expandedNodes, a plain set that CollapseHandler edits directly, and expansionState, a
 * NodeSet changed through expandAll, expandNode, collapseNode and reset. Changes to expansionState
 * are passed to the listener together with the affected nodes.
 */
package norterex;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TreeExpansionModel {
    /**
     * Package-visible so CollapseHandler can remove from it; getExpandedNodes returns a read-only
     * view of this same set, so callers see later changes.
     */
    final Set expandedNodes;
    private final NodeSet expansionState;
    @NotNull
    private final ExpansionListener listener;

    @NotNull
    public static TreeExpansionModel create(@NotNull Context context, @NotNull CursorState callback, @NotNull Runnable runnable, @NotNull ExpansionListener expansionListener) {
        if (context == null) {
            reportNull(0);
        }
        if (callback == null) {
            reportNull(1);
        }
        if (runnable == null) {
            reportNull(2);
        }
        if (expansionListener == null) {
            reportNull(3);
        }
        Cleanup.assertEdt();
        RepositoryContext repositoryContext = context.getGraphComponent();
        // The model is created before the action and handlers because each of them keeps a
        // reference to it.
        TreeExpansionModel treeExpansionModel = new TreeExpansionModel(expansionListener);
        ExpansionAction expansionAction = new ExpansionAction(treeExpansionModel, context, callback, runnable, repositoryContext);
        // The same action instance is registered for both event kinds.
        repositoryContext.addListener(SWT.MouseUp, expansionAction);
        repositoryContext.addListener(SWT.MouseMove, expansionAction);
        TextStyleApplier.register(new CollapseHandler(repositoryContext, treeExpansionModel, context, runnable), KeyStroke.of(0, SWT.ARROW_LEFT), repositoryContext.getControl());
        TextStyleApplier.register(new ExpandHandler(repositoryContext, treeExpansionModel, runnable, context), KeyStroke.of(0, SWT.ARROW_RIGHT), repositoryContext.getControl());
        if (treeExpansionModel == null) {
            reportNull(4);
        }
        return treeExpansionModel;
    }

    private TreeExpansionModel(@NotNull ExpansionListener expansionListener) {
        if (expansionListener == null) {
            reportNull(5);
        }
        this.expandedNodes = new HashSet();
        this.expansionState = new NodeSet();
        this.listener = expansionListener;
    }

    public Set getExpandedNodes() {
        return Collections.unmodifiableSet(this.expandedNodes);
    }

    @NotNull
    public Set getStateNodes() {
        Set set = this.expansionState.getNodes();
        if (set == null) {
            reportNull(6);
        }
        return set;
    }

    /**
     * Adds the nodes without notifying the listener; the result is whatever addAllNodes reports.
     */
    public boolean expandAll(@NotNull Set set) {
        if (set == null) {
            reportNull(7);
        }
        return this.expansionState.addAllNodes(set);
    }

    /**
     * Clears both sets. The listener is told about the fetched node set with expanded=false, but
     * only when that set is not empty.
     */
    public void reset() {
        Cleanup.assertEdt();
        Set set = this.expansionState.getNodes();
        this.expandedNodes.clear();
        this.expansionState.clearNodes();
        if (!set.isEmpty()) {
            this.listener.expansionChanged(set, false);
        }
    }

    /**
     * Returns false without notifying when the entry has nothing to expand. The listener call sits
     * to the left of ||, so it always runs, even when nodes were newly added.
     */
    boolean expandNode(@NotNull CommitEntry commitEntry) {
        if (commitEntry == null) {
            reportNull(8);
        }
        Set set = commitEntry.allLinks();
        if (set.isEmpty()) {
            return false;
        }
        boolean added = this.expansionState.addAllNodes(set);
        return this.listener.expansionChanged(set, true) || added;
    }

    /**
     * Copies the current set before removing the entry's closure, then subtracts what remains,
     * leaving exactly the removed nodes. Example: {A, B, C} with B and C removed notifies {B, C}.
     * If nothing was removed it returns false and does not notify.
     */
    final boolean collapseNode(@NotNull CommitEntry commitEntry) {
        if (commitEntry == null) {
            TreeExpansionModel.reportNull(9);
        }
        HashSet hashSet = new HashSet(this.expansionState.getNodes());
        if (!this.expansionState.removeNodeClosure(commitEntry)) {
            return false;
        }
        hashSet.removeAll(this.expansionState.getNodes());
        this.listener.expansionChanged(Set.copyOf(hashSet), false);
        return true;
    }

    /**
     * True only when the entry is currently held in expansionState and a graph component exists
     * that is not in keep-all mode; a null entry gives false.
     */
    final boolean canExpand(@Nullable CommitEntry commitEntry, @NotNull Context graphContext) {
        if (graphContext == null) {
            reportNull(10);
        }
        if (commitEntry == null) return false;
        if (this.expansionState.containsNode(commitEntry)) {
            GraphLayout2 graphLayout = graphContext.getFilter();
            return graphLayout != null && !graphLayout.isKeepAll();
        }
        return false;
    }

    /**
     * Static because it depends only on the entry's collapsible flag and the same layout
     * condition, not on model state.
     */
    static boolean canCollapse(@Nullable CommitEntry commitEntry, @NotNull Context graphContext) {
        if (graphContext == null) {
            reportNull(11);
        }
        if (commitEntry == null) return false;
        if (MergeCollapseFilter.isCollapsibleMerge(commitEntry)) {
            GraphLayout2 graphLayout = graphContext.getFilter();
            return graphLayout != null && !graphLayout.isKeepAll();
        }
        return false;
    }

    /**
     * Indexes 4 and 6 are null results and raise IllegalStateException. Parameters report their
     * position: 1, 10 and 11 report argument 1; 2 and 3 report their own number; all other indexes
     * report 0.
     */
    private static void reportNull(int index) {
        String template;
        switch (index) {
            default: {
                template = "Argument %s for @NotNull parameter must not be null";
                break;
            }
            case 4: 
            case 6: {
                template = "@NotNull method must not return null";
                break;
            }
        }
        int argCount = index;
        switch (index) {
            default: {
                argCount = 1;
                break;
            }
            case 4: 
            case 6: {
                argCount = 0;
            }
        }
        Object[] args = new Object[argCount];
        switch (index) {
            default: {
                args[0] = "0";
                break;
            }
            case 1: 
            case 10: 
            case 11: {
                args[0] = "1";
                break;
            }
            case 2: {
                args[0] = "2";
                break;
            }
            case 3: {
                args[0] = "3";
                break;
            }
            case 4: 
            case 6: {
                break;
            }
        }
        String message = String.format(template, args);
        RuntimeException exception = null;
        switch (index) {
            default: {
                exception = new IllegalArgumentException(message);
                break;
            }
            case 4: 
            case 6: {
                exception = new IllegalStateException(message);
            }
        }
        throw exception;
    }

}
