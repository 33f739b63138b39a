/*
 * Keeps at most one pending BlockMatchJob, guarded by lock. detect creates a job, cancels any
 * earlier one and computes the new one on the calling thread. runAsync and onPairsChanged reach
 * the job only while it is still pending and was created for the same session object, compared by
 * identity. runAsync starts markReady on a virtual thread; onPairsChanged passes an immutable copy
 * of a non-empty proposal list. reset cancels and drops the pending job.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;

import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs move detection in a {@link BlockMatchJob}. Only the latest job is kept; starting a new one
 * cancels the previous one.
 */
public final class AsyncMoveDetector extends MoveDetector {
	static final PropDescBase INITIAL_WAIT_PROP = new MoveDetectionWaitProp();
	@NotNull
	final Consumer listener;
	private final Object lock = new Object();
	@Nullable
	private BlockMatchJob pending;

	public AsyncMoveDetector(@NotNull Consumer listener) {
		this.listener = listener;
	}

	@NotNull
	@Override
	public ActionKind detect(
			@NotNull Object session,
			@NotNull FileContents2 contents,
			@NotNull Monitor2 monitor) throws CancelledException {
		final BlockMatchJob job = new BlockMatchJob(this, session, contents, monitor);
		synchronized (this.lock) {
			// A cancelled monitor throws here, before the earlier job is cancelled or replaced.
			monitor.checkCancelled(0);
			if (this.pending != null)
				this.pending.cancel();
			this.pending = job;
		}
		// This runs outside the lock, so runAsync, onPairsChanged and reset can reach the job
		// while it computes.
		return job.compute();
	}

	@Override
	public void runAsync(@NotNull Object session) {
		final BlockMatchJob job = this.findPending(session);
		if (job != null)
			Thread.ofVirtual().start(job::markReady);
	}

	/**
	 * Hands a non-empty {@code proposals} list to the pending job of {@code session}, if any.
	 */
	@Override
	public void onPairsChanged(
			@NotNull Object session,
			@NotNull List<MoveMatchSource> proposals,
			@NotNull Monitor2 monitor) {
		final BlockMatchJob job = this.findPending(session);
		if (job != null && !proposals.isEmpty())
			job.matchAgainst(List.copyOf(proposals), monitor);
	}

	@Override
	public void reset() {
		synchronized (this.lock) {
			if (this.pending != null) {
				this.pending.cancel();
				this.pending = null;
			}
		}
	}

	@Nullable private BlockMatchJob findPending(@NotNull Object session) {
		synchronized (this.lock)
		{ return this.pending != null && this.pending.owner == session ? this.pending : null; }
	}
}
