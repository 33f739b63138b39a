package norterex;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manages the selected mode and corresponding focus and selection state as the user navigates between repositories, modes and objects.
 * <p>
 * Synchronization must be added by the callers of ModeSelectionController instance methods.
 */
public class ModeSelectionController {
    private static final Logger LOG = LoggerFactory.getLogger("norterex.std.mode.transitions");

    // selected and target mode, node and branch
    private final ModeState modeState = new ModeState();

    // the mode state as the last apply() handed it on: the one getModeState() gives
    private ModeState appliedState = new ModeState();

    // the focus of each mode
    private final Map focusByMode = new HashMap();

    @Nullable
    private RepoModel model;
    @NotNull
    private StashSelection selection = StashSelection.EMPTY;

    @NotNull
    public ViewType getMode () {
        return modeState.getSelectedMode();
    }


    /////////////////////////
    // Queries.
    /////////////////////////

    @NotNull
    public ModeState getModeState () {
        return appliedState;
    }

    @Nullable
    public CommitEntry getSelectedNode () {
        return modeState.getSelectedNode();
    }

    @Nullable
    public ViewType getTargetMode () {
        return modeState.getTargetMode();
    }

    @Nullable
    public BranchRef2 getSelectedRef () {
        return modeState.getSelectedBranch();
    }

    /**
     * Compute the targetNode from the targetHead and the current graph.
     *
     * @return The node for the targetHead, or null if no model or graph is available, or no commit for the targetHead is contained in the graph.
     */
    @Nullable
    public CommitEntry getTargetNode () {
        if (model == null) {
            return null;
        }

        final GraphLayout2 graph = model.getGraph();
        if (graph == null) {
            return null;
        }

        final CommitRef targetHead = modeState.getTargetHead();
        return targetHead != null ? graph.getNode(targetHead.getCommitId()) : null;
    }

    @Nullable
    public Reveal getFocus () {
        final ViewType mode = modeState.getSelectedMode();
        if (mode == ViewType.wt) {
            return null;
        }

        return (Reveal) focusByMode.get(mode);
    }

    /////////////////////////
    // Updates.
    /////////////////////////

    /**
     * Update the selected mode.
     */
    public boolean setMode (@NotNull ViewType mode, @Nullable CommitEntry node) {
        final boolean result = modeState.setMode(mode, node);
        logState("setMode");
        return result;
    }

    public void updateSelections (@NotNull HistoryUi history, @NotNull SelectionUi refsUi, @NotNull SelectionUi stashesUi, @NotNull StashSelection selection, boolean isNewRepo) {
        final CommitEntry commit = history.getSelectedCommit();
        final RefItem selectedBranch = refsUi.getSelectedItem();
        final RefItem selectedTag = stashesUi.getSelectedItem();

        final CommitRef node = commit != null ? new CommitRef(commit.getCommitId()) : null;
        final BranchRef2 branch = selectedBranch != null ? selectedBranch.getRef() : null;
        final BranchRef2 tag = selectedTag != null ? selectedTag.getRef() : null;
        modeState.updateSelections(node, branch, tag);
        if (isNewRepo) {
            this.selection = findSelection(commit);
        } else {
            this.selection = selection;
        }

        logState("updateSelections");
    }

    /**
     * Updates the selections and the focus of all modes from the UI.
     */
    public void updateUiState (@NotNull HistoryUi history, @NotNull SelectionUi refsUi, @NotNull SelectionUi stashesUi, @NotNull StashSelection selection, @NotNull ReflogUi reflogUi) {
        final CommitEntry commit = history.getSelectedCommit();
        final RefItem selectedBranch = refsUi.getSelectedItem();
        final RefItem selectedTag = stashesUi.getSelectedItem();

        final CommitRef node = commit != null ? new CommitRef(commit.getCommitId()) : null;
        final BranchRef2 branch = selectedBranch != null ? selectedBranch.getRef() : null;
        final BranchRef2 tag = selectedTag != null ? selectedTag.getRef() : null;
        modeState.updateUiState(node, branch, tag);

        applyFocus(refsUi, stashesUi, selection, reflogUi);

        this.selection = selection;
        logState("updateUiState");
    }

    /**
     * Updates node, branch and target mode from the given model.
     *
     * @param model The Model
     */
    public void updateFromModel (@NotNull RepoModel model, @Nullable ViewType targetMode) {
        this.model = model;

        final ConversationRef repoInfo = model.getRepoInfo();
        if (repoInfo == null) {
            // nothing to update without repository information
            return;
        }

        final GraphLayout2 graph = model.getGraph();
        final CommitEntry commit = graph != null ? graph.getNode(repoInfo.getHeadCommit()) : null;
        final BranchRef2 branch = repoInfo.getBranch();
        final CommitId head = repoInfo.getHeadCommit();
        final BranchTrackingMap branchTracking = model.getLogState() != null ? model.getLogState().currentBranch.getRefRelations() : new BranchTrackingMap(BranchRef2.NONE);
        final BranchRef refs = model.getRefs();
        final boolean hasStashes = refs != null && refs.getStashCount() > 0;
        final boolean hasTags = refs != null && refs.hasTags();
        final boolean hasReflog = refs != null && refs.getReflogCount() > 0;

        final CommitRef currentNode = commit != null ? new CommitRef(commit.getCommitId()) : null;
        modeState.updateFromModel(currentNode, branch != null ? branch : BranchRef2.NONE, head, branchTracking, hasStashes, hasTags,
            hasReflog, targetMode);

        logState("updateFromModel");
    }


    public void updateFocus (@NotNull SelectionUi refsUi, @NotNull SelectionUi stashesUi, @NotNull StashSelection selection, @NotNull ReflogUi reflogUi) {
        applyFocus(refsUi, stashesUi, selection, reflogUi);
        logState("updateFocus");
    }

    /**
     * Update the focus for the selected mode.
     */
    public void setFocus (@NotNull SelectionUi refsUi, @NotNull SelectionUi stashesUi, @NotNull StashSelection selection, @NotNull ReflogUi reflogUi) {
        final ViewType selectedMode = getMode();
        Reveal focus = null;
        switch (selectedMode) {
            case history: {
                Set rows = refsUi.getSelectedItems();
                if (rows.size() >= 1) {
                    focus = focusFor(rows);
                }
                break;
            }

            case refs: {
                Set rows = stashesUi.getSelectedItems();
                if (rows.size() >= 1) {
                    final Set refs = (Set) rows.stream().map(item -> ((RefItem) item).getRef()).collect(Collectors.toSet());
                    focus = new MultiRefSelection(refs, Set.of(), false);
                }
                break;
            }

            case stashes: {
                final StashItem selectedStash = selection.getSelectedStash();
                if (selectedStash != null) {
                    focus = new SingleRefSelection(selectedStash.getCommitId(), Set.of(), false);
                }
                break;
            }

            case reflog: {
                final ReflogEntry item = reflogUi.getSelectedEntry();
                if (item != null) {
                    focus = new SingleRefSelection(item.getNewId(), Set.of(), false);
                }
                break;
            }

            default:
                // only the modes without a focus are expected here
                Check.isTrue(selectedMode == ViewType.wt || selectedMode == ViewType.agentCompact || selectedMode == ViewType.agentFull);
                return;
        }

        putFocus(selectedMode, focus);
        logState("setFocus");
    }

    /**
     * Applies the updates made since the last call: getModeState() gives the mode state as it is now, so that a caller
     * can tell what an update changed by comparing it with the one it had before.
     */
    public void apply () {
        appliedState = modeState.copy();
        logState("apply");
    }

    /**
     * Resets the mode state.
     */
    public void reset () {
        modeState.reset();
    }

    public @NotNull StashSelection getSelection () {
        return this.selection;
    }

    public void clear () {
        model = null;
        selection = StashSelection.EMPTY;
        focusByMode.clear();
    }

    private @NotNull StashSelection findSelection (@Nullable CommitEntry commit) {
        if (model == null) {
            return StashSelection.EMPTY;
        }

        final UiState stashesUiState = model.getUiState();
        if (commit == null || stashesUiState == null) {
            return StashSelection.EMPTY;
        }

        final CommitId head = commit.getKey();
        if (head == null) {
            return StashSelection.EMPTY;
        }

        for (StashItem item : (Set<StashItem>) stashesUiState.getStashes()) {
            if (Objects.equals(item.getCommitId(), head)) {
                return new StashSelection(Collections.singletonList(item));
            }
        }

        return StashSelection.EMPTY;
    }

    /**
     * Updates the focus of all modes from the given user interface states.
     *
     * @param refsUi        The user interface for the history rows
     * @param tagsUi        The user interface for the refs
     * @param selection     The stash selection
     * @param reflogUiState The user interface for the Reflog
     */
    private void applyFocus (@NotNull SelectionUi refsUi, @NotNull SelectionUi tagsUi, @NotNull StashSelection selection,
                                    @NotNull ReflogUi reflogUiState) {
        final Set rows = refsUi.getSelectedItems();
        final Reveal commitSelection = rows.size() >= 1 ? focusFor(rows) : null;
        putFocus(ViewType.history, commitSelection);
        putFocus(ViewType.agentCompact, (Reveal) null);

        final Set refIds = tagsUi.getSelectedItems();
        final Reveal refIdsSelection = refIds.size() >= 1 ? focusFor(refIds) : null;
        putFocus(ViewType.refs, refIdsSelection);

        final StashItem selectedStash = selection.getSelectedStash();
        final Reveal stashSelection = selectedStash != null ? new SingleRefSelection(selectedStash.getCommitId(), Set.of(), false) : null;
        putFocus(ViewType.stashes, stashSelection);

        final ReflogEntry item = reflogUiState.getSelectedEntry();
        Reveal selectedEntry = null;
        if (item != null) {
            selectedEntry = new SingleRefSelection(item.getNewId(), Set.of(), false);
        }
        putFocus(ViewType.reflog, selectedEntry);
    }

    // Prevents new object for the same focus from being added.
    private void putFocus (ViewType viewType, @Nullable Reveal selection) {
        if (model == null) {
            return;
        }

        final Reveal old = (Reveal) focusByMode.get(viewType);
        if (old != null && selection != null && Objects.equals(old, selection)) {
            return;
        }

        focusByMode.put(viewType, selection);
    }

    // Logs the complete state.
    private void logState (@NotNull String source) {
        if (!LOG.isDebugEnabled()) {
            return;
        }

        LOG.debug("=============================== " + source + " ===============================");

        LOG.debug("Selected Mode  : " + modeState.getSelectedMode());
        LOG.debug("Selected Node  : " + modeState.getSelectedHead());
        LOG.debug("Selected Branch: " + modeState.getSelectedBranch());

        LOG.debug("Target Mode    : " + modeState.getTargetMode());
        LOG.debug("Target Node    : " + modeState.getTargetHead());
        LOG.debug("Target Branch  : " + modeState.getTargetBranch());

        LOG.debug("History Focus  : " + focusByMode.get(ViewType.history));
        LOG.debug("Refs Focus     : " + focusByMode.get(ViewType.refs));
        LOG.debug("Stashes Focus  : " + focusByMode.get(ViewType.stashes));
        LOG.debug("Reflog Focus   : " + focusByMode.get(ViewType.reflog));
        LOG.debug("Agent Focus    : " + focusByMode.get(ViewType.agentFull));
        LOG.debug("Compact Focus  : " + focusByMode.get(ViewType.agentCompact));
    }

    private Reveal focusFor (@NotNull Set commitRows) {
        final Set refs = (Set) commitRows.stream().map(item -> ((RefItem) item).getRef()).collect(Collectors.toSet());
        return new MultiRefSelection(refs, Set.of(), false);
    }
}
