/*
 * Keeps a snapshot of a widget's selected items, tool items, context and repository, and refreshes
 * it whenever the widget or a registered repository notifier reports a change. refresh rebuilds
 * the TrackedState from the widget, or resets it to EMPTY when there is no widget, before calling
 * the base refresh. onAction records each action id with an "action." prefix after the base
 * handling. The one StateTrackerListener built in the constructor is what gets added to and
 * removed from notifiers.
 */
package norterex;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tracks the state of a widget and records the performed actions.
 */
public class StateTracker extends RefreshItem
{
	private final StateWidget widget;
	@NotNull private final ActionList2 actionRecorder;
	private final RepositoryStateListener changeListener;
	/**
	 * Before the first refresh, getState returns EMPTY.
	 */
	private TrackedState state = TrackedState.EMPTY;

	protected StateTracker(@Nullable final StateWidget widget, @NotNull final ActionList2 pActionRecorder)
	{
		this.widget = widget;
		this.actionRecorder = pActionRecorder;

		// Created once so that addListener and removeListener hand the same instance to a
		// notifier.
		changeListener = new StateTrackerListener(this);
		// Without a widget, only notifier events and direct calls trigger refresh.
		if (widget != null) {
			this.widget.addChangeListener(
					new Runnable()
					{
						@Override
						public void run()
						{
							refresh();
						}
					}
			);
		}
	}

	// Overridden methods =================================================================================

	@Override
	public void refresh()
	{
		// A disposed widget keeps the previous state and skips the base refresh entirely.
		if (this.widget != null && this.widget.isDisposed()) {
			return;
		}

		final Set selectedItems = new HashSet();
		final Set toolItems = new HashSet();
		// collectState fills the two sets and this holder in place, and they are then packed into
		// a new state.
		final LazyRef<Repository5> repositoryHolder = new LazyRef<>();

		if (widget != null) {
			widget.collectState(selectedItems, toolItems, repositoryHolder);
			state = new TrackedState(
					selectedItems,
					toolItems,
					widget.getContext(),
					repositoryHolder.get()
			);
		}
		else {
			// A null widget always yields EMPTY.
			state = TrackedState.EMPTY;
		}

		// The base refresh runs after the state is replaced, so anything it triggers sees the new
		// snapshot through getState.
		super.refresh();
	}

	@Override
	protected void onAction(@NotNull final Event2 pEvent)
	{
		super.onAction(pEvent);

		// Recorded after the base handler, so an event with id "push" is stored as "action.push".
		actionRecorder.record("action." + pEvent.getActionId());
	}

	// Getters and setters =================================================================================

	@NotNull
	public final TrackedState getState()
	{
		return state;
	}

	public final void addListener(@NotNull final RepositoryNotifier pNotifier)
	{
		pNotifier.addListener(changeListener);
	}

	public final void removeListener(@NotNull final RepositoryNotifier pNotifier)
	{
		pNotifier.removeListener(changeListener);
	}
}
