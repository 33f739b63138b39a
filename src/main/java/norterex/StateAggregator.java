package norterex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public final class StateAggregator
{
	private final List keys;

	private final Map states;

	private final ActivityListener listener;

	/**
	 * @param pListener Data receiver.
	 * @param pKeys     Task keys in the order in which their states are looked up.
	 */
	public StateAggregator(final ActivityListener pListener, final List pKeys)
	{
		listener = pListener;
		keys = pKeys;

		this.states = new HashMap();
		for (final Object key : pKeys) {
			this.states.put(key, new TaskState());
		}
	}

	/**
	 * Increases or decreases the amount of activities of the given task.
	 *
	 * @param pInc Increase (<code>true</code>) or decrease (<code>false</code>) amount of activities.
	 * @param pKey Affected task's key.
	 */
	public void updateCount(final boolean pInc, final Object pKey)
	{
		Boolean becomeActive = null;

		final TaskState activeData;
		synchronized (this) {
			final boolean hadActive = this.countActive(this.states) > 0;

			final TaskState data = Check.notNull((TaskState) this.states.get(pKey));
			data.count += pInc ? 1 : -1;

			final boolean hasActive = this.countActive(this.states) > 0;
			if (!hadActive && hasActive) {
				becomeActive = Boolean.TRUE;
			}
			else if (hadActive && !hasActive) {
				becomeActive = Boolean.FALSE;
			}
			activeData = this.findActiveState();
		}

		if (becomeActive != null) {
			this.listener.setActive(becomeActive);
		}
		if (activeData != null) {
			this.listener.setMessage(activeData.message);
			this.listener.setDetails(activeData.details);
		}
	}

	/**
	 * Updates the message of the given task.
	 *
	 * @param message  New message.
	 * @param pTaskKey Task key.
	 */
	public void setMessage(@Nullable final String message, final Object pTaskKey)
	{
		final TaskState activeData;
		synchronized (this) {
			final TaskState data = Check.notNull((TaskState) this.states.get(pTaskKey));
			data.message = message;
			activeData = this.findActiveState();
		}

		if (activeData != null) {
			this.listener.setMessage(activeData.message);
			this.listener.setDetails(activeData.details);
		}
	}

	// Private methods =================================================================================

	/**
	 * Returns the state of the first active task in the order of the task keys.
	 *
	 * @return Found data state or <code>null</code> if no activities were detected.
	 */
	@Nullable
	private TaskState findActiveState()
	{
		for (final Object key : this.keys) {
			final TaskState data = (TaskState) this.states.get(key);
			if (data.count > 0) {
				return data;
			}
		}
		return null;
	}

	/**
	 * Counts the tasks that have at least one activity.
	 *
	 * @param pStates Checked task states.
	 *
	 * @return Number of tasks with activities.
	 */
	private static int countActive(final Map pStates)
	{
		int count = 0;
		for (final Object key : pStates.keySet()) {
			final TaskState data = (TaskState) pStates.get(key);
			if (data.count > 0) {
				count++;
			}
		}
		return count;
	}
}
