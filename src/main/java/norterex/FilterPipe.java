/*
 * Runs one external filter command on an executor thread, feeding it the given input and
 * delivering its output through a piped stream pair that the caller reads. The pipe is itself the
 * CancelToken passed to the command, so cancelling the outer monitor, or closing the read side,
 * counts as cancellation. Errors from the command thread are stored and rethrown by close, which
 * waits for that thread first. Callers call wrapStream once, read the returned stream, optionally
 * call markFinished or setFailure, and then call close.
 */
package norterex;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

/** A Data-Pipe that consumes data until the External-Command having being processed. */
class FilterPipe implements CancelToken {
	private final PipedInputStream pipeIn;
	final PipedOutputStream pipeOut;
	private final Executor executor;
	private final GitExecutable gitExecutable;

	/**
	 * Opened when the command task ends, however it ends; close waits on it so it never returns
	 * while the command is still running.
	 */
	private final RefreshGate inputDone;

	/**
	 * Opened by close once the reading side is done.
	 */
	final RefreshGate outputDone;

	/**
	 * Holds the RepositoryException raised on the command thread, if any.
	 */
	private final LazyRef errors;

	private final List commandTokens;
	private final Path workTree;
	private final RelativePath filePath;

	final String filterName;

	private final @NotNull CancelToken monitor;

	/** Stream was closed. */
	private volatile boolean inputClosed;

	/** Stream was cancelled. */
	private volatile boolean cancelled;

	/**
	 * Set true by {@link #markFinished()} when the cat-command runs successfully.
	 */
	private volatile boolean finished;

	private volatile Throwable failure;

	/**
	 * When set, runFilter stops draining the output and does not cache it.
	 */
	volatile boolean aborted;

	@Override
	public boolean isCancelled() {
		// True once close has shut the read side, or when the outer monitor is cancelled.
		return cancelled || monitor.isCancelled();
	}

	@Override
	public void setBusy(boolean waiting) {
		/* N/A */
	}

	public FilterPipe(final Path workTree, final RelativePath filePath, final List commandTokens, final Executor executor, final GitExecutable gitExecutable, final String filterName, final @NotNull CancelToken monitor) throws IOException {
		this.commandTokens = commandTokens;
		this.workTree = workTree;
		this.filePath = filePath;
		this.pipeIn = new PipeBuffer(this, CatFilterAccess.internalFilterPipeSize);
		this.pipeOut = new PipedOutputStream(pipeIn);
		this.inputDone = new RefreshGate(false);
		this.outputDone = new RefreshGate(false);
		this.errors = new LazyRef();
		this.executor = executor;
		this.gitExecutable = gitExecutable;
		this.filterName = filterName;
		this.monitor = monitor;
	}

	/**
	 * Returns a replacement stream for the filtered data. The external process
	 * is run on the executor.
	 */
	public InputStream wrapStream(final InputStream massInputStream) {
		// The command runs in the work tree with an empty environment map and its stderr
		// collected. A nonzero exit stores a RepositoryException carrying stderr and closes the
		// write side, so the reader sees end of stream instead of blocking.
		executor.execute(() -> {
			try {
				final ByteArrayOutputStream errStream = new ByteArrayOutputStream();
				final int exitCode = gitExecutable.run(	commandTokens, workTree, new FilterStreamHandler(FilterPipe.this, pipeOut),
						errStream, massInputStream, Map.of(), FilterPipe.this, StreamMode.DEFAULT);
				final String err = errStream.size() > 0 ? errStream.toString(StandardCharsets.UTF_8) : "";

				if (exitCode != 0) {
					throw new RepositoryException("Failed to retrieve contents for " + filePath.getPath(), err);
				} else {
					if (err.length() > 0) {
						CatFilterAccess.LOG.debug(err);
					}
				}
			} catch (final RepositoryException e) {
				errors.set(e);
				closeInput(pipeOut);
			} finally {
				inputDone.open();
			}
		});

		return pipeIn;
	}

	public void markFinished() {
		this.finished = true;
	}

	public void setFailure(final Throwable failure) {
		this.failure = failure;
	}

	/**
	 * Unless an error already closed the write side, this closes the read side, wakes threads
	 * waiting on it and marks the pipe cancelled so the command stops. With no stored error it
	 * returns. A non-cancellation GraphException is ignored after markFinished; otherwise a
	 * recorded RepositoryException failure is thrown in its place. In every other case the stored
	 * error is thrown with any failure attached as suppressed.
	 */
	public void close() throws RepositoryException {
		if (!inputClosed) {
			CanonicalPaths.closeQuietly((Closeable) pipeIn);
			synchronized (pipeIn) {
				pipeIn.notifyAll();
			}
			cancelled = true;
		}

		this.outputDone.open();

		this.inputDone.await();
		GraphException.checkCancelled(monitor);

		final RepositoryException e = (RepositoryException) errors.get();
		if (e == null) {
			/* No Exception -> OK */
			return;
		}
		if (e instanceof GraphException
				&& !(e instanceof GraphCancelledException)) {
			if (finished) {
				return;
			}
			if (failure instanceof RepositoryException) {
				throw (RepositoryException) failure;
			}
		}
		if (failure != null) {
			e.addSuppressed(failure);
		}

		throw e;
	}

	/**
	 * Runs only on the error path, so close then skips closing the read side.
	 */
	private void closeInput(final PipedOutputStream pipeOut) {
		CanonicalPaths.closeQuietly(pipeOut);
		this.inputClosed = true;
	}
}
