/*
 * Turns every repository notification (load, state change, event and update) into a full refresh
 * of its StateTracker, ignoring the arguments each call carries. StateTracker creates one in its
 * constructor and registers it with notifiers through addListener.
 */
package norterex;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

class StateTrackerListener implements RepositoryStateListener
{
	/**
	 * Set once, and every callback calls refresh on it.
	 */
	final StateTracker tracker;

	// Constructors =================================================================================

	StateTrackerListener(StateTracker pTracker)
	{
		tracker = pTracker;
	}

	// Overridden methods =================================================================================

	@Override
	public void onLoaded(@NotNull final Set pSource)
	{
		tracker.refresh();
	}

	@Override
	public void onStateChanged(@NotNull final Repository5 pRepository, final boolean pUpdate)
	{
		tracker.refresh();
	}

	@Override
	public void onEvent(@NotNull final RepoEvent pEvent)
	{
		tracker.refresh();
	}

	@Override
	public void onUpdate(@NotNull final Set pSource,
			@NotNull final List pRepositories, @NotNull final Set pLoaded)
	{
		tracker.refresh();
	}
}
