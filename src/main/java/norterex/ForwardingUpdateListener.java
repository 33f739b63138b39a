/*
 * Wraps an UpdateSink, dropping recorded values and sending accepted results to the owner's
 * updateSink instead of the wrapped sink.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class ForwardingUpdateListener extends UpdateSinkWrapper {

	final UpdateChecker owner;

	ForwardingUpdateListener(UpdateChecker owner, UpdateSink delegate) {
		super(delegate);
		this.owner = owner;
	}

	@Override
	public void recordValue(@NotNull String key, int value) {
		// ignore
	}

	@Override
	public void notifyResult(@NotNull UpdateCheckResult result, @NotNull String version, @NotNull String checkTime) {

		// results saying the local build is identical or newer are not forwarded
		if (result != UpdateCheckResult.LOCAL_BUILD_IDENTICAL && result != UpdateCheckResult.LOCAL_BUILD_MORE_RECENT) {
			// Reads the owner's field at call time, not the delegate given to the constructor.
			this.owner.updateSink.notifyResult(result, version, checkTime);
		}
	}
}
