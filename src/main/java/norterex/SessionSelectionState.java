/*
 * Keeps the rows of the Agent conversation selector, the keys selected among them and the
 * SessionSelection that the output area should show. Public feed methods change rows, keys or
 * pending state through updateLists and then call refresh, which runs applySelection and then
 * updateViewModel. A pending process appears as an extra first row ahead of the conversation
 * history. A pending selection stands in for a requested session that has no row yet. Callers poll
 * the three version counters to see which derived value changed.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Selection model for the Agent conversation output. It owns the conversation list, the selected
 * conversation keys and the resulting {@link SessionSelection}. It contains no SWT code and is
 * driven entirely by its feed methods.
 * <p>
 * <ul>
 *   <li>{@link #onStoredLoaded} / {@link #restoreStored} / {@link #failStored} only update state
 *       while the current selection is loading and {@code requestId} matches its request id.</li>
 *   <li>{@link #clearProcess} does nothing unless a process is pending.</li>
 *   <li>{@link #startProcess} and {@link #resolveProcess} take their ids from {@code processIdCounter},
 *       live sessions take theirs from {@code sessionIdCounter}. Starting a new process overwrites
 *       {@code pendingProcess}.</li>
 *   <li>The version counters are only bumped on a real change.</li>
 * </ul>
 */
final class SessionSelectionState {
	/**
	 * A running conversation gets key 0 even when it is pinned, because the running test is
	 * evaluated first. For example, a running item at timestamp 5 comes before a pinned item at
	 * timestamp 9, and two ordinary items at 9 and 5 come out as 9, then 5.
	 */
	private static final Comparator<NewConversationSelection> SORT_ORDER =
			Comparator.<NewConversationSelection>comparingInt(
							item -> item.getStatus() == AgentRunDisplayStatus.RUNNING ? 0 : item.unread() ? 1 : 2)
					.thenComparing(Comparator.comparingLong(NewConversationSelection::getTimestamp).reversed())
					.thenComparing(NewConversationSelection::getId);

	/**
	 * Bumped only in updateLists, when rows, selected keys or the primary key actually differ.
	 */
	private long listVersion;
	/**
	 * Bumped only in setCurrentSelection.
	 */
	private long stateVersion;
	/**
	 * Bumped only in updateViewModel, when the newly created view model differs from the old one.
	 */
	private long viewVersion;

	/**
	 * The three flags are set together by setActive. Going inactive clears all lists, while being
	 * merely hidden only makes setConversations ignore its input.
	 */
	private boolean active;
	private boolean visible;
	private boolean compactMode;

	/**
	 * The rows as built by buildItems: an optional ProcessItem first, then the history. Replaced
	 * only by updateLists, with an immutable copy.
	 */
	@NotNull private List<ConversationSelector> items = List.of();
	/**
	 * The last history accepted by setConversations, kept so buildItems can rebuild the rows
	 * whenever the pending process changes.
	 */
	@NotNull private List<NewConversationSelection> conversations = List.of();
	@Nullable private SessionSelection pendingProcess;
	/**
	 * Normally a subset of the row selections, in row order, because it is produced through
	 * filterKeys.
	 */
	@NotNull private List<ConversationSelection> selectedKeys = List.of();
	/**
	 * The primary key among selectedKeys, chosen by pickSelectedKey; findSelectedItem maps it back
	 * to a row.
	 */
	@Nullable private ConversationSelection selectedKey;
	/**
	 * Shown when no row is selected, for example for a session requested before its row exists.
	 * mergeSelection uses its session id to select that row once it arrives.
	 */
	@Nullable private SessionSelection pendingSelection;
	@NotNull private SessionSelection currentSelection = SessionSelection.of();
	@NotNull private SelectorViewModel viewModel = SelectorViewModel.of();
	/**
	 * Post-incremented, so the first process selection gets id 1; live session selections draw
	 * from sessionIdCounter instead.
	 */
	private long processIdCounter = 1;
	private long sessionIdCounter = 1;

	/**
	 * Applies the display order and row budget: running conversations first, then pinned,
	 * then everything else, each group by descending timestamp, then by session id; truncates to
	 * {@code maxEntryCount}.
	 */
	@NotNull
	public static List<NewConversationSelection> sortAndLimit(@NotNull List<NewConversationSelection> list, int maxEntryCount) {
		// A negative budget fails the check; a budget of zero yields an empty list.
		Check.check(maxEntryCount >= 0);
		return list.stream().sorted(SORT_ORDER).limit(maxEntryCount).toList();
	}

	public long getListVersion() {
		return listVersion;
	}

	public long getStateVersion() {
		return stateVersion;
	}

	public long getViewVersion() {
		return viewVersion;
	}

	@NotNull
	public List<ConversationSelector> getItems() {
		return items;
	}

	@NotNull
	public List<NewConversationSelection> getConversations() {
		return conversations;
	}

	@NotNull
	public List<String> getSessionIds() {
		// The order follows the rows, not the order in which keys were selected.
		return getSelectedSessions().stream().map(NewConversationSelection::getId).toList();
	}

	/**
	 * Selects exactly the given session ids (mapped to session selections).
	 */
	public void setSessionIds(@NotNull Collection<String> sessionIds) {
		setSelection(sessionIds.stream()
				.map(id -> new ConversationSelection(ConversationSelectionKind.SESSION, id)).toList());
	}

	@NotNull
	public List<NewConversationSelection> getSelectedSessions() {
		if (selectedKeys.isEmpty() || items.isEmpty()) {
			return List.of();
		}

		// Uses a set for the lookups. Selected keys that belong to non-conversation rows, such as
		// the process row, are skipped.
		Set<ConversationSelection> selectedKeySet = new HashSet<>(selectedKeys);
		return items.stream()
				.filter(item -> item instanceof NewConversationSelection && selectedKeySet.contains(item.selection()))
				.map(NewConversationSelection.class::cast)
				.toList();
	}

	@NotNull
	public List<ConversationSelection> getSelectedKeys() {
		return selectedKeys;
	}

	public void setSelection(@NotNull Collection<ConversationSelection> selections) {
		// Keys without a row are dropped; for example, selecting A and X when only A is a row
		// keeps [A].
		List<ConversationSelection> filtered = filterKeys(selections, items);
		ConversationSelection selectedKey = pickSelectedKey(this.selectedKey, filtered);
		// Only a non-empty selection supersedes the pending one. An empty selection leaves
		// pendingSelection in place, so applySelection keeps showing it.
		if (!filtered.isEmpty()) {
			pendingSelection = null;
		}

		// Unchanged input returns without a refresh. This path assigns the keys directly rather
		// than through updateLists, so listVersion stays as it was.
		if (Objects.equals(selectedKeys, filtered) && Objects.equals(this.selectedKey, selectedKey)) {
			return;
		}
		selectedKeys = filtered;
		this.selectedKey = selectedKey;
		refresh();
	}

	@NotNull
	public SessionSelection getCurrentSelection() {
		return currentSelection;
	}

	private void setCurrentSelection(@NotNull SessionSelection selection) {
		if (!selection.equals(currentSelection)) {
			currentSelection = selection;
			stateVersion++;
		}
	}

	public void setActive(boolean active, boolean visible, boolean compactMode) {
		// An unchanged triple returns early, so no refresh and no version bump happen.
		if (this.active == active && this.visible == visible && this.compactMode == compactMode) {
			return;
		}

		this.active = active;
		this.visible = visible;
		this.compactMode = compactMode;
		// Deactivating drops the pending state and all rows; the following refresh then resets
		// currentSelection to the empty selection.
		if (!active) {
			pendingSelection = null;
			pendingProcess = null;
			conversations = List.of();
			updateLists(List.of(), List.of());
		}
		refresh();
	}

	public void setConversations(@NotNull List<NewConversationSelection> history) {
		// While inactive or hidden, the history is not even stored, so it has to be delivered
		// again later.
		if (!active || !visible) {
			return;
		}
		conversations = List.copyOf(history);

		List<ConversationSelector> nextItems = buildItems(history);
		// mergeSelection reads the old rows and keys, so it has to run before updateLists replaces
		// them.
		updateLists(nextItems, mergeSelection(items, selectedKeys, nextItems, pendingSelection));
		refresh();
	}

	public void startProcess(@NotNull Identified process, @NotNull List<Identified> processList, @Nullable BranchRef2 resolveAction) {
		// Replaces any earlier pending process. refreshConversations then selects the new process
		// row.
		pendingProcess = SessionSelection.of(processIdCounter++, process, processList, resolveAction);
		refreshConversations();
	}

	@Nullable
	public Identified resolveProcess(@NotNull List<Identified> processList) {
		// A single candidate is returned directly and leaves the state untouched.
		if (processList.size() == 1) {
			return processList.get(0);
		}

		// Otherwise, a pending process with a non-DEFAULT action is replaced by one with a new id,
		// an empty process list and the DEFAULT action. Its row is rebuilt and the current keys
		// are kept. The method returns null in both cases.
		if (pendingProcess != null && !BranchRef2.NONE.equals(pendingProcess.getAction())) {
			pendingProcess = SessionSelection.of(
					processIdCounter++,
					Check.notNull(pendingProcess.getProcess()),
					List.of(),
					BranchRef2.NONE);
			updateLists(buildItems(conversations), selectedKeys);
			refresh();
		}
		return null;
	}

	public void clearProcess() {
		if (pendingProcess == null) {
			return;
		}

		pendingProcess = null;
		pendingSelection = null;
		// Removes the process row and clears the whole selection, not just the process key.
		updateLists(buildItems(conversations), List.of());
		refresh();
	}

	public void selectSession(@NotNull String sessionId) {
		List<ConversationSelector> nextItems = items;
		List<ConversationSelection> filtered = filterKeys(
				List.of(new ConversationSelection(ConversationSelectionKind.SESSION, sessionId)),
				nextItems);
		// When the session has a row, this is an ordinary selection. Otherwise the selection is
		// cleared and pendingSelection holds the id with timestamp 0 until a row appears.
		if (!filtered.isEmpty()) {
			setSelection(filtered);
			return;
		}

		updateLists(nextItems, List.of());
		pendingSelection = SessionSelection.of(sessionId, 0, (String) null);
		refresh();
	}

	public void selectStoredSession(@NotNull String sessionId, @NotNull ConversationResult stored) {
		// Clears the row selection, so applySelection falls back to this stored pending selection.
		updateLists(items, List.of());
		pendingSelection = SessionSelection.of(sessionId, 0, stored);
		refresh();
	}

	public void onStoredLoaded(long requestId, @Nullable ConversationResult stored) {
		if (currentSelection.getState() != OutputState.LOADING_STORED || currentSelection.getRequestId() != requestId) {
			return;
		}

		// A null result is turned into a failure. failStored passes the same guard again because
		// the request id is unchanged.
		if (stored == null) {
			failStored(requestId,
					"The selected Agent process is no longer available.",
					"The stored process data could not be found on disk anymore.");
			return;
		}

		SessionSelection selection = SessionSelection.of(
				Check.notNull(currentSelection.getSessionId()),
				currentSelection.getTimestamp(),
				stored);
		// Carries the stored value that the loading selection already held over onto the new
		// selection.
		if (currentSelection.getStored() != null) {
			selection = selection.withStored(currentSelection.getStored());
		}
		setCurrentSelection(selection);
	}

	public void restoreStored(long requestId) {
		if (currentSelection.getState() != OutputState.LOADING_STORED || currentSelection.getRequestId() != requestId) {
			return;
		}

		// Rebuilds the selection from the stored value it already holds; no newly loaded data is
		// involved.
		setCurrentSelection(SessionSelection.of(
				Check.notNull(currentSelection.getSessionId()),
				currentSelection.getTimestamp(),
				currentSelection.getStored()));
	}

	public void failStored(long requestId, @NotNull String message, @Nullable String detail) {
		if (currentSelection.getState() != OutputState.LOADING_STORED || currentSelection.getRequestId() != requestId) {
			return;
		}

		setCurrentSelection(SessionSelection.of(
				Check.notNull(currentSelection.getSessionId()),
				currentSelection.getTimestamp(),
				message,
				detail));
	}

	private void refreshConversations() {
		// Dropping the pending selection lets the process row win. filterKeys selects that row
		// only if buildItems added it; otherwise the key list is empty.
		pendingSelection = null;
		List<ConversationSelector> nextItems = buildItems(conversations);
		updateLists(nextItems, filterKeys(List.of(ProcessItem.INSTANCE), nextItems));
		refresh();
	}

	@Nullable
	private ConversationSelector findSelectedItem() {
		ConversationSelection selectedKey = this.selectedKey;
		if (selectedKey == null || items.isEmpty()) {
			return null;
		}

		for (ConversationSelector item : items) {
			if (item.selection().equals(selectedKey)) {
				return item;
			}
		}
		return null;
	}

	private void refresh() {
		// The selection is applied first. The view model depends only on the selected sessions and
		// compactMode.
		applySelection();
		updateViewModel();
	}

	@NotNull
	private List<ConversationSelector> buildItems(@NotNull Collection<NewConversationSelection> history) {
		List<ConversationSelector> items = new ArrayList<>();
		// The process row is added only while a pending process has a process, and it is always
		// first.
		if (pendingProcess != null && pendingProcess.getProcess() != null) {
			items.add(new ProcessItem(pendingProcess.getProcess(), pendingProcess.getProcessTitle(), pendingProcess.getAction()));
		}
		items.addAll(history);
		return List.copyOf(items);
	}

	private void applySelection() {
		// An active but hidden selector keeps its current selection unchanged; only deactivation
		// resets it.
		if (!active || !visible) {
			if (!active) {
				pendingSelection = null;
				setCurrentSelection(SessionSelection.of());
			}
			return;
		}

		ConversationSelector selected = findSelectedItem();
		// Selecting the process row shows the pending process selection itself.
		if (selected instanceof ProcessItem && pendingProcess != null) {
			setCurrentSelection(pendingProcess);
			return;
		}

		NewConversationSelection selection = selected instanceof NewConversationSelection item ? item : null;
		// With no conversation row selected, the pending selection is shown if there is one,
		// otherwise the empty selection.
		if (selection == null) {
			setCurrentSelection(pendingSelection != null ? pendingSelection : SessionSelection.of());
			return;
		}

		pendingSelection = null;
		// A stored conversation is shown from its detail, without a session id from the counter.
		if (selection.stored()) {
			SessionSelection selected_selection = SessionSelection.of(
					selection.getId(),
					selection.getTimestamp(),
					selection.summary());
			if (!selected_selection.equals(currentSelection)) {
				setCurrentSelection(selected_selection);
			}
			return;
		}

		String sessionId = selection.getId();
		long timestamp = selection.getTimestamp();
		// The same live session and timestamp keeps its selection and id and only refreshes the
		// detail, so a refresh does not create a new live session id.
		if (currentSelection.matches(sessionId, timestamp)) {
			setCurrentSelection(currentSelection.withStored(selection.summary()));
			return;
		}

		// A newly selected live session takes the next sessionIdCounter value.
		setCurrentSelection(SessionSelection.of(sessionIdCounter++, sessionId, timestamp, selection.summary()));
	}

	private void updateViewModel() {
		SelectorViewModel next = SelectorViewModel.create(getSelectedSessions(), compactMode);
		if (!next.equals(viewModel)) {
			viewModel = next;
			viewVersion++;
		}
	}

	private void updateLists(@NotNull List<ConversationSelector> nextItems, @NotNull List<ConversationSelection> nextKeys) {
		// Copies the inputs so that equality compares snapshots and the caller's lists cannot
		// alter the state later.
		nextItems = List.copyOf(nextItems);
		nextKeys = List.copyOf(nextKeys);
		// Keeps the current primary key if it is still selected, otherwise takes the first of the
		// new keys.
		ConversationSelection nextSelectedKey = pickSelectedKey(selectedKey, nextKeys);
		if (nextItems.equals(items) && nextKeys.equals(selectedKeys) && Objects.equals(selectedKey, nextSelectedKey)) {
			return;
		}

		items = nextItems;
		selectedKeys = nextKeys;
		selectedKey = nextSelectedKey;
		listVersion++;
	}

	@NotNull
	private static List<ConversationSelection> mergeSelection(
			@NotNull List<ConversationSelector> oldItems,
			@NotNull List<ConversationSelection> oldSelectedKeys,
			@NotNull List<ConversationSelector> nextItems,
			@Nullable SessionSelection pendingSelection) {
		// With a pending selection, its session row wins if it exists; otherwise the old keys that
		// still have rows are kept.
		if (pendingSelection != null) {
			String id = pendingSelection.getSessionId();
			if (id != null) {
				List<ConversationSelection> filtered = filterKeys(
						List.of(new ConversationSelection(ConversationSelectionKind.SESSION, id)),
						nextItems);
				if (!filtered.isEmpty()) {
					return filtered;
				}
			}
			return filterKeys(oldSelectedKeys, nextItems);
		}

		List<ConversationSelection> oldKeys = oldItems.stream().map(ConversationSelector::selection).toList();
		Set<ConversationSelection> remaining = new HashSet<>(oldSelectedKeys);
		Set<ConversationSelection> added = SetDiffUtils.diff(
				oldKeys,
				remaining,
				nextItems.stream().map(ConversationSelector::selection).toList(),
				key -> key);
		// If the list goes from empty to non-empty and nothing is carried over, the top row is
		// selected, for example on the first history load.
		if (added.isEmpty() && oldItems.isEmpty() && !nextItems.isEmpty()) {
			return List.of(nextItems.getFirst().selection());
		}
		return filterKeys(added, nextItems);
	}

	@NotNull
	private static List<ConversationSelection> filterKeys(@NotNull Collection<ConversationSelection> selectedKeys, @NotNull List<ConversationSelector> items) {
		if (selectedKeys.isEmpty() || items.isEmpty()) {
			return List.of();
		}

		// Each key is removed when it is matched, so it is taken at most once. The result follows
		// row order: keys {B, A} with rows [A, B, C] give [A, B].
		Set<ConversationSelection> remaining = new HashSet<>(selectedKeys);
		List<ConversationSelection> result = new ArrayList<>();
		for (ConversationSelector item : items) {
			if (remaining.remove(item.selection())) {
				result.add(item.selection());
			}
		}
		return List.copyOf(result);
	}

	@Nullable
	private static ConversationSelection pickSelectedKey(
			@Nullable ConversationSelection selectedKey,
			@NotNull List<ConversationSelection> selectedKeys) {
		if (selectedKeys.isEmpty()) {
			return null;
		}
		if (selectedKey != null && selectedKeys.contains(selectedKey)) {
			return selectedKey;
		}
		// Falls back to the first key when the previous primary key is gone.
		return selectedKeys.getFirst();
	}
}
