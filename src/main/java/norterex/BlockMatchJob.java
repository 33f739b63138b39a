/*
 * Runs the primary diff on a virtual thread, gives the caller whatever result exists after a
 * bounded wait, and may later push a changed result to the host listener. publish is reached both
 * from the worker and from markReady, and it sends at most once, only after both have happened.
 * relatedDone completes after that publish attempt, so the single refinement started by
 * matchAgainst runs after the primary result is delivered or found unchanged. cancel sets a flag
 * that the shared cancelCheck reads, and it cancels both futures.
 */
package norterex;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;

/**
 * Computes moved-block matches on a virtual thread and reports them to the host's listener.
 */
final class BlockMatchJob {

	// region Fields

	@NotNull
	final Object owner;

	@NotNull
	private final DiffSession matcher;
	@NotNull
	private final Monitor2 cancelCheck;
	private final Object lock;
	/**
	 * Completes when the primary diff ends, or fails if it is cancelled or throws.
	 */
	private final CompletableFuture<Void> primaryDone;
	/**
	 * Completes after publish has run, so matchAgainst waits for delivery of the primary result.
	 */
	private final CompletableFuture<Void> relatedDone;

	/**
	 * Volatile because worker threads read it without taking the lock.
	 */
	private volatile boolean cancelled;

	/**
	 * Written by the matcher callback on the worker thread; volatile so that compute and publish
	 * see the latest list.
	 */
	@NotNull
	private volatile List result;
	/**
	 * The list handed out by compute. publish skips the listener when result still equals it.
	 */
	@NotNull
	private List lastReported;

	/**
	 * Guarded by lock. requested is set by markReady, started after the primary diff, notified
	 * after the first publish attempt, and consumed by the first matchAgainst.
	 */
	private boolean requested;
	private boolean started;
	private boolean notified;
	private boolean consumed;

	final AsyncMoveDetector host;

	// endregion Fields

	// region Init

	BlockMatchJob(final AsyncMoveDetector host, @NotNull final Object owner, @NotNull final FileContents2 contents,
		@NotNull final Monitor2 monitor) {
		this.host = host;
		this.lock = new Object();
		this.primaryDone = new CompletableFuture<>();
		this.relatedDone = new CompletableFuture<>();
		this.result = List.of();
		this.lastReported = List.of();

		this.owner = owner;
		this.matcher = new DiffSession(contents);
		// Fails fast once cancel has run, then defers to the caller's monitor.
		this.cancelCheck = p -> {
			if ( cancelled ) {
				throw new CancelledException();
			}
			monitor.checkCancelled(p);
		};
	}

	// endregion Init

	// region API

	@NotNull
	@SneakyThrows
	ActionKind compute() {
		Thread.ofVirtual().start(() -> {
			try {
				matcher.diffPrimary(cancelCheck, value -> result = (List) value);
				synchronized (lock) {
					started = true;
				}
				primaryDone.complete(null);
				publish();
			} catch (final CancelledException | CancellationException e) {
				// Failing both futures lets a waiting matchAgainst end quietly.
				primaryDone.completeExceptionally(e);
				relatedDone.completeExceptionally(e);
			} catch (final RuntimeException | Error e) {
				primaryDone.completeExceptionally(e);
				relatedDone.completeExceptionally(e);
				throw e;
			}
		});

		try {
			// Blocks for at most the configured initial wait. On timeout, result may still be the
			// empty list, and the worker publishes later.
			primaryDone.get(AsyncMoveDetector.INITIAL_WAIT_PROP.getValue(), TimeUnit.MILLISECONDS);
		} catch (final TimeoutException ignored) {
			// a long-running job keeps going in the background
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
			cancel();
			throw new CancelledException();
		} catch (final ExecutionException e) {
			// Unwraps the worker's failure so the caller sees the original exception.
			final Throwable cause = e.getCause();
			if ( cause instanceof CancelledException ce ) {
				throw ce;
			} else if ( cause instanceof RuntimeException re ) {
				throw re;
			} else if ( cause instanceof Error ee ) {
				throw ee;
			} else {
				throw new BootstrapException(cause);
			}
		} catch (final CancellationException e) {
			throw new CancelledException();
		}

		synchronized (lock) {
			// Remembers what was handed out so that publish sends only a different list.
			lastReported = result;
			return new ActionKind(owner, lastReported);
		}
	}

	void markReady() {
		synchronized (lock) {
			requested = true;
		}
		publish();
	}

	/**
	 * Refines the result against the given relations in the background and delivers
	 * the refined match at most once.
	 */
	void matchAgainst(@NotNull final List related, @NotNull final Monitor2 cancelCheckRelated) {
		synchronized (lock) {
			// Only the first call starts a refinement; later calls return at once.
			if ( consumed ) {
				return;
			}
			consumed = true;
		}
		Thread.ofVirtual().start(() -> {
			try {
				// If either future failed or was cancelled, the catch below swallows it and
				// nothing is sent.
				primaryDone.get();
				relatedDone.get();
				final Monitor2 monitor = p -> {
					this.cancelCheck.checkCancelled(p);
					cancelCheckRelated.checkCancelled(p);
				};
				// Checking both before and after the refinement means a cancel during it
				// suppresses delivery.
				monitor.checkCancelled(0);
				final List refined = matcher.refineRelated(related, monitor);
				monitor.checkCancelled(0);
				host.listener.accept(new ActionKind(owner, refined));
			} catch (final CancelledException | ExecutionException | CancellationException ignored) {
				// Canceled or failed - notify nothing
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
	}

	void cancel() {
		cancelled = true;
		// cancel(false) does not interrupt the worker; the worker stops through the flag checked
		// in cancelCheck.
		primaryDone.cancel(false);
		relatedDone.cancel(false);
	}

	// endregion API

	// region Impl

	private void publish() {
		final List notify;
		synchronized (lock) {
			// markReady and the worker's finish must both have happened. Whichever comes second
			// sends, and only once.
			if ( !requested || !started || notified ) {
				return;
			}
			notified = true;
			// null means the listener already has this list through compute's return value.
			notify = result.equals(lastReported) ? null : result;
		}
		try {
			if ( notify != null && !cancelled ) {
				host.listener.accept(new ActionKind(owner, notify));
			}
		} finally {
			// Runs even when nothing is sent or the listener throws, which releases matchAgainst.
			relatedDone.complete(null);
		}
	}

	// endregion Impl

}
