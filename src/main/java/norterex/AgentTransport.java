/*
 * Runs one Codex turn through a duplex channel and returns the output chunk that ends it. install
 * creates a CodexSession and opens the channel with a SteeringForwarder, which routes process
 * events into the session. It then attaches the channel to the session, binds steering for the
 * length of the turn, initializes the session and starts the turn. awaitTurn polls until the turn
 * completes, fails, is cancelled or output arrives. Cancellation interrupts the turn before the
 * final output is read, and session failures take precedence over channel I/O failures.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class AgentTransport implements ToolProvider {
    private final @NotNull LaunchResult client;
    private final @NotNull AgentConnector factory;
    private final @NotNull CodexLaunchConfig settings;
    private final @Nullable Path workingDir;

    AgentTransport(@NotNull LaunchResult outputChunk, @NotNull AgentConnector launchFactory, @NotNull CodexLaunchConfig codexConfig, @Nullable Path path) {
        client = Check.notNull(outputChunk);
        factory = Check.notNull(launchFactory);
        settings = Check.notNull(codexConfig);
        workingDir = path;
    }

    @Override
    public @NotNull List<String> getAliases() {
        return client.getCommand();
    }

    @Override
    public @NotNull String getName() {
        return client.getName();
    }

    @Override
    public @NotNull OutputChunk install(@NotNull AgentListener listener, @NotNull CancelToken cancelToken, @NotNull SteeringBinder steeringBinder) throws IOException {
        CodexSession session = new CodexSession(listener, workingDir);
        OutputSink processFilter2 = factory.openDuplex(client, new SteeringForwarder(this, session));
        session.attachTransport(processFilter2);
        try {
            TurnOutcome result;
            // The steering handle closes once the wait ends, before the final output is read, so
            // steering is accepted only while the turn runs.
            try (SteeringHandle steeringHandle = steeringBinder.bindSteering(session::steer)) {
                session.initialize("unknown");
                session.startTurn(settings);
                result = awaitTurn(session, processFilter2, cancelToken);
            }
            if (result.getResult() != null) {
                return result.getResult();
            }
            if (result.wasCancelled()) {
                return finishTurn(session, processFilter2);
            }
            return readFinalResult(processFilter2);
        } catch (IOException failure) {
            IOException sessionFailure = session.getFailure();
            if (sessionFailure != null) {
                throw closeAfterFailure(processFilter2, sessionFailure);
            }
            processFilter2.reset();
            throw failure;
        } catch (RuntimeException | Error e) {
            processFilter2.reset();
            throw e;
        }
        finally {
            session.close();
        }
    }

    /**
     * This tries to read the final output so the channel ends cleanly, and discards it on success.
     * If that fails, the channel is reset and read once more. Each secondary failure is attached
     * as suppressed to the original exception, which is returned for the caller to throw.
     */
    private static @NotNull IOException closeAfterFailure(@NotNull OutputSink outputSink, @NotNull IOException iOException) {
        try {
            readFinalResult(outputSink);
        } catch (IOException finalResultFailure) {
            iOException.addSuppressed(finalResultFailure);
            outputSink.reset();
            try {
                outputSink.readChunk();
            } catch (IOException resetFailure) {
                iOException.addSuppressed(resetFailure);
            }
        }
        return iOException;
    }

    /**
     * This polls in 100 ms steps and checks the session's failure both before and after each read.
     * A non-null chunk while no turn has completed counts as Codex exiting early. When the loop
     * ends because a turn completed, the empty outcome sends install on to readFinalResult.
     */
    private static @NotNull TurnOutcome awaitTurn(@NotNull CodexSession session, @NotNull OutputSink processFilter2, @NotNull CancelToken cancelToken) throws IOException {
        while (session.getCompletedTurn() == null) {
            IOException failure = session.getFailure();
            if (failure != null) {
                throw failure;
            }
            if (cancelToken.isCancelled()) {
                return new TurnOutcome(null, true);
            }
            OutputChunk output = processFilter2.readChunkAt(100L);
            failure = session.getFailure();
            if (failure != null) {
                throw failure;
            }
            if (output != null && session.getCompletedTurn() == null) {
                throw new IOException("Codex exited before the active turn completed.");
            }
            if (output != null) {
                return new TurnOutcome(output, false);
            }
        }
        return new TurnOutcome(null, false);
    }

    /**
     * Interrupt and wait failures are swallowed so the final output is still read within the 10
     * 000 ms wait. Only a read failure propagates.
     */
    private static @NotNull OutputChunk finishTurn(@NotNull CodexSession session, @NotNull OutputSink processFilter2) throws IOException {
        try {
            session.interruptTurn();
            session.awaitTurn(10_000L);
        } catch (IOException ignored) {
        }
        return readFinalResult(processFilter2);
    }

    /**
     * This flushes, then waits up to 10 000 ms for a chunk. If none arrives, it resets the channel
     * and falls back to a plain readChunk.
     */
    private static @NotNull OutputChunk readFinalResult(@NotNull OutputSink processFilter2) throws IOException {
        processFilter2.flush();
        OutputChunk output = processFilter2.readChunkAt(10_000L);
        if (output != null) {
            return output;
        }
        processFilter2.reset();
        return processFilter2.readChunk();
    }
}
