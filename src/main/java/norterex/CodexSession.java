/*
 * Drives a line-delimited JSON request/response conversation with a Codex process: the thread and
 * turn methods send numbered requests through the attached transport, and stdout lines fed to
 * onProcessEvent are matched back to the waiting futures by id. Callers go in order:
 * attachTransport, then initialize, then startTurn, after which steer, interruptTurn and awaitTurn
 * act on that turn, and close ends the session. Thread, turn, failure and queued-steer state share
 * the object monitor, the transport has its own lock, and a separate write lock keeps each
 * outgoing line whole. Server requests are answered inline: file-system permission requests get
 * only paths inside the working directory, command and file-change approvals are declined, and any
 * other request fails the session.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

final class CodexSession {
    /**
     * Used by the package constructor as the startup timeout, which applies only to the initialize
     * request.
     */
    static final long DEFAULT_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(5);

    /**
     * Receives every process event after stdout lines have been handled.
     */
    private final @NotNull AgentListener connection;
    private final @Nullable Path workingDir;
    private final long requestTimeoutMillis;
    private final long startupTimeoutMillis;
    /**
     * Ids start at 1 and only grow, so a late response to an abandoned id finds no future and is
     * dropped.
     */
    private final @NotNull AtomicLong nextRequestId = new AtomicLong(1);
    /**
     * Futures leave this map when they complete (via whenComplete), when completeResponse takes
     * them, when request gives up, or when close or fail drains the map.
     */
    private final @NotNull ConcurrentMap<Long, CompletableFuture<JSONObject>> pendingRequests = new ConcurrentHashMap<>();
    /**
     * Completed once: normally by turn/completed, or exceptionally by fail. Once done, steer and
     * interruptTurn refuse to act.
     */
    private final @NotNull CompletableFuture<TurnResult> turnCompletion = new CompletableFuture<>();
    /**
     * Guards only the transport reference, so readers never hold it across I/O.
     */
    private final @NotNull Object connectionLock = new Object();
    /**
     * Serializes whole writes so two threads cannot interleave bytes of different messages.
     */
    private final @NotNull Object writeLock = new Object();
    // Steer requests received before the turn has started; sent once the turn is known.
    private final @NotNull List<PendingSteer> pendingSteers = new ArrayList<>();

    private @Nullable OutputSink transport;
    /**
     * threadId, turnId, failure, unsupportedRequestSeen, closed and pendingSteers are read and
     * written under the object monitor.
     */
    private @Nullable String threadId;
    private @Nullable String turnId;
    private @Nullable IOException failure;
    /**
     * Once set, a later turn/completed can no longer complete the turn, so the failure from
     * rejectServerRequest wins.
     */
    private boolean unsupportedRequestSeen;
    private boolean closed;

    CodexSession(@NotNull AgentListener connection, @Nullable Path workingDir) {
        // Ordinary requests wait 10 seconds; initialize waits DEFAULT_TIMEOUT_MILLIS.
        this(connection, workingDir, 10000L, DEFAULT_TIMEOUT_MILLIS);
    }

    private CodexSession(
            @NotNull AgentListener connection,
            @Nullable Path workingDir,
            long requestTimeoutMillis,
            long startupTimeoutMillis
    ) {
        // Zero is allowed; awaitResponse then makes a single zero-length check before timing out.
        Check.require(requestTimeoutMillis >= 0 && startupTimeoutMillis >= 0);
        this.connection = Check.notNull(connection);
        // Normalized once here so isWithinWorkspace compares normalized paths on both sides, e.g.
        // /work/./a becomes /work/a.
        this.workingDir = workingDir != null ? workingDir.toAbsolutePath().normalize() : null;
        this.requestTimeoutMillis = requestTimeoutMillis;
        this.startupTimeoutMillis = startupTimeoutMillis;
    }

    void attachTransport(@NotNull OutputSink transport) {
        synchronized (connectionLock) {
            // A transport can be attached only once; until then send throws and pollExitStatus
            // reports nothing.
            if (this.transport != null) {
                throw new IllegalStateException("Codex connection is already attached.");
            }
            this.transport = Check.notNull(transport);
        }
    }

    /**
     * The handshake sends initialize and waits with the startup timeout, then sends the
     * initialized notification. throwIfFailed runs between steps because a rejected server request
     * can fail the session while the response is awaited.
     */
    void initialize(@NotNull String clientVersion) {
        throwIfFailed();
        Map clientInfo = new LinkedHashMap<>();
        clientInfo.put("name", "norterex");
        clientInfo.put("title", "NorteRex");
        clientInfo.put("version", clientVersion);
        request(
                "initialize",
                Map.of("clientInfo", clientInfo),
                startupTimeoutMillis
        );
        throwIfFailed();
        notifyServer("initialized", Map.of());
        throwIfFailed();
    }

    /**
     * Opens a new thread or resumes config.threadId, then sends turn/start and waits for its
     * response. The returned ids are stored even if turn/started notifications already set them,
     * and steers queued while the turn was unknown are sent afterwards.
     */
    @NotNull TurnRef startTurn(@NotNull CodexLaunchConfig config) {
        throwIfFailed();
        String threadId = config.threadId() == null
                ? startThread(config)
                : resumeThread(config);

        Map turnParams = new LinkedHashMap<>();
        turnParams.put("threadId", threadId);
        // A fresh random id per turn.
        turnParams.put("clientUserMessageId", UUID.randomUUID().toString());
        turnParams.put("input", List.of(Map.of("type", "text", "text", config.prompt())));
        turnParams.put("cwd", config.cwd());
        putIfPresent(turnParams, "model", config.model());
        putIfPresent(turnParams, "effort", config.effort());
        // Unlike model and effort, serviceTier is always sent; a null value is written as JSON
        // null.
        turnParams.put("serviceTier", config.serviceTier());
        JSONObject response = request("turn/start", turnParams);
        throwIfFailed();
        String turnId = getString(getObject(response, "turn", "turn/start result"), "id", "turn/start result.turn");
        // Stored under the monitor because steer reads the pair under the same lock.
        synchronized (this) {
            this.threadId = threadId;
            this.turnId = turnId;
        }
        // Must follow the assignment above, since steer only sends once both ids are known.
        flushPendingSteers();
        return new TurnRef(threadId, turnId);
    }

    /**
     * Fails with IOException unless a turn is known and unfinished, then blocks for the interrupt
     * response using the request timeout.
     */
    void interruptTurn() throws IOException {
        TurnRef turn = activeTurn();
        request("turn/interrupt", Map.of("threadId", turn.threadId(), "turnId", turn.turnId()));
    }

    /**
     * The future completes when the server answers turn/steer. A closed session or finished turn
     * fails at once, and a turn not yet identified (turnId still null, even if thread/started set
     * threadId) queues the text for flushPendingSteers.
     */
    @NotNull CompletableFuture<Void> steer(@NotNull String text) {
        Check.require(!text.isBlank());
        TurnRef turn;
        synchronized (this) {
            if (closed) {
                return failedFuture(new IOException("Codex session is closed."));
            }
            if (threadId == null || turnId == null) {
                if (turnCompletion.isDone()) {
                    return failedFuture(new IOException("Codex turn is not active."));
                }
                CompletableFuture<Void> future = new CompletableFuture<>();
                pendingSteers.add(new PendingSteer(text, future));
                return future;
            }
            if (turnCompletion.isDone()) {
                return failedFuture(new IOException("Codex turn is not active."));
            }
            turn = new TurnRef(threadId, turnId);
        }
        // Sent outside the monitor so a blocking write does not hold up notification handling.
        return steerTurn(turn, text);
    }

    /**
     * Idempotent. It fails queued steers and outstanding requests with one shared exception, but
     * leaves turnCompletion and the transport untouched.
     */
    void close() {
        IOException failure = new IOException("Codex session is closed.");
        List<PendingSteer> pending;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            pending = List.copyOf(pendingSteers);
            pendingSteers.clear();
        }
        for (var steer : pending) {
            steer.future().completeExceptionally(failure);
        }
        for (var entry : pendingRequests.entrySet()) {
            // remove(key, value) succeeds for only one party, so a future is never completed by
            // both this loop and a racing response.
            if (pendingRequests.remove(entry.getKey(), entry.getValue())) {
                entry.getValue().completeExceptionally(failure);
            }
        }
    }

    /**
     * Returns null only on timeout; a failed turn surfaces as IOException carrying the original
     * cause.
     */
    @Nullable TurnResult awaitTurn(long timeoutMillis) throws IOException {
        Check.require(timeoutMillis >= 0);
        try {
            return turnCompletion.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for Codex turn completion", e);
        } catch (ExecutionException e) {
            throw new IOException("Codex turn failed", e.getCause());
        }
    }

    /**
     * Returns null while the turn runs and after a failure. Checking failure first keeps getNow
     * from throwing, because fail sets failure and completes exceptionally inside the same
     * monitor.
     */
    @Nullable TurnResult getCompletedTurn() {
        synchronized (this) {
            return failure == null ? turnCompletion.getNow(null) : null;
        }
    }

    @Nullable IOException getFailure() {
        synchronized (this) {
            return failure;
        }
    }

    /**
     * Only stdout is parsed, and it is parsed before the event is forwarded. A malformed server
     * message throws from handleLine, and connection.onMessage is then skipped for that event.
     */
    void onProcessEvent(@NotNull OutputLine event) throws IOException {
        if (event.stream() == ProcessStream.STDOUT) {
            handleLine(event.text());
        }
        connection.onMessage(event);
    }

    /**
     * The response result is discarded; only success or failure reaches the caller.
     */
    private @NotNull CompletableFuture<Void> steerTurn(@NotNull TurnRef turn, @NotNull String text) {
        return sendRequest("turn/steer", Map.of(
                "threadId", turn.threadId(),
                "expectedTurnId", turn.turnId(),
                "input", List.of(Map.of("type", "text", "text", text))
        )).thenApply(ignored -> null);
    }

    /**
     * Lines with id and a string method are server requests, lines with a numeric id and no method
     * are responses, and lines without id that carry a method and params object are notifications.
     * Anything else, including lines that are not JSON objects, is ignored. For example,
     * {"id":3,"result":{}} completes request 3.
     */
    private void handleLine(@NotNull String line) {
        var message = parseObject(line);
        if (message == null) {
            return;
        }
        Object id = message.get("id");
        if (id != null) {
            if (message.get("method") instanceof String) {
                String method = (String) message.get("method");
                handleServerRequest(id, method, getObject(message, "params", "server request"));
            } else if (id instanceof Number) {
                // longValue also matches an id written as 3.0 to request 3.
                completeResponse(((Number) id).longValue(), message);
            }
        } else if (message.get("method") instanceof String && message.get("params") instanceof JSONObject) {
            handleNotification((String) message.get("method"), (JSONObject) message.get("params"));
        }
    }

    private void handleServerRequest(@NotNull Object id, @NotNull String method, @NotNull JSONObject params) {
        switch (method) {
            case "item/permissions/requestApproval" -> approvePermissions(id, params);
            case "item/commandExecution/requestApproval", "item/fileChange/requestApproval" ->
                respond(id, Map.of("decision", "decline"));
            // Every method not listed above is rejected.
            default -> rejectServerRequest(id, method);
        }
    }

    /**
     * Always answers, scoped to the turn. With nothing qualifying, the reply grants an empty
     * permissions map and omits fileSystem.
     */
    private void approvePermissions(@NotNull Object id, @NotNull JSONObject params) {
        var requestedPermissions = getObject(params, "permissions", "permission request parameters");
        Map granted = new LinkedHashMap<>();
        if (requestedPermissions.get("fileSystem") instanceof JSONObject) {
            JSONObject fileSystem = (JSONObject) requestedPermissions.get("fileSystem");
            Map fileSystemPermissions = buildFileSystemPermissions(fileSystem);
            if (!fileSystemPermissions.isEmpty()) {
                granted.put("fileSystem", fileSystemPermissions);
            }
        }
        respond(id, Map.of("permissions", granted, "scope", "turn"));
    }

    // Grants only write access to absolute paths inside the working directory.
    private @NotNull Map buildFileSystemPermissions(@NotNull JSONObject requestedFileSystem) {
        Map fileSystem = new LinkedHashMap<>();
        // Two request shapes are filtered: a flat write list of path strings, and an entries list
        // of objects. Non-string or non-object items are dropped.
        if (requestedFileSystem.get("write") instanceof List) {
            List<String> writablePaths = ((List<?>) requestedFileSystem.get("write")).stream()
                    .filter(String.class::isInstance)
                    .map(String.class::cast)
                    .filter(this::isWithinWorkspace)
                    .toList();
            if (!writablePaths.isEmpty()) {
                fileSystem.put("write", writablePaths);
            }
        }
        if (requestedFileSystem.get("entries") instanceof List) {
            List<JSONObject> writableEntries = ((List<?>) requestedFileSystem.get("entries")).stream()
                    .filter(JSONObject.class::isInstance)
                    .map(JSONObject.class::cast)
                    .filter(this::isWritableEntry)
                    .toList();
            if (!writableEntries.isEmpty()) {
                fileSystem.put("entries", writableEntries);
            }
        }
        return fileSystem;
    }

    /**
     * Accepts only entries shaped like {"access":"write","path":{"type":"path","path":"/abs"}};
     * any other access value or path type is refused.
     */
    private boolean isWritableEntry(@NotNull JSONObject entry) {
        if (!"write".equals(entry.get("access")) || !(entry.get("path") instanceof JSONObject)) {
            return false;
        }
        var path = (JSONObject) entry.get("path");
        return "path".equals(path.get("type"))
                && path.get("path") instanceof String
                && isWithinWorkspace((String) path.get("path"));
    }

    private boolean isWithinWorkspace(@NotNull String pathText) {
        // Without a working directory no path qualifies, so no write access is ever granted.
        if (workingDir == null) {
            return false;
        }
        Path path = Path.of(pathText);
        // Path.startsWith compares whole components, so /work2/a is outside /work, and
        // /work/../etc normalizes to /etc and is refused. Relative paths are refused, and /work
        // itself qualifies.
        return path.isAbsolute() && path.normalize().startsWith(workingDir);
    }

    private void completeResponse(long id, @NotNull JSONObject response) {
        // A null future means the id was never sent here or was already given up on.
        var future = (CompletableFuture) pendingRequests.remove(id);
        if (future == null) {
            return;
        }
        // When a response carries both error and result, the error wins.
        if (response.get("error") instanceof JSONObject) {
            future.completeExceptionally(new IOException(failureMessage((JSONObject) response.get("error"))));
        } else if (response.get("result") instanceof JSONObject) {
            future.complete((JSONObject) response.get("result"));
        } else {
            future.completeExceptionally(new IOException("Codex response is missing result or error."));
        }
    }

    private void handleNotification(@NotNull String method, @NotNull JSONObject params) {
        switch (method) {
            case "thread/started" -> onThreadStarted(params);
            case "turn/started" -> onTurnStarted(params);
            case "turn/completed" -> onTurnCompleted(params);
            // Other notifications are ignored.
            default -> {
            }
        }
    }

    private void onThreadStarted(@NotNull JSONObject params) {
        String threadId = getString(getObject(params, "thread", "thread/started parameters"), "id", "thread/started parameters.thread");
        synchronized (this) {
            this.threadId = threadId;
        }
    }

    private void onTurnStarted(@NotNull JSONObject params) {
        String threadId = getString(params, "threadId", "turn/started parameters");
        String turnId = getString(getObject(params, "turn", "turn/started parameters"), "id", "turn/started parameters.turn");
        synchronized (this) {
            this.threadId = threadId;
            this.turnId = turnId;
        }
    }

    private void onTurnCompleted(@NotNull JSONObject params) {
        String threadId = getString(params, "threadId", "turn/completed parameters");
        var turn = getObject(params, "turn", "turn/completed parameters");
        String turnId = getString(turn, "id", "turn/completed parameters.turn");
        String status = getString(turn, "status", "turn/completed parameters.turn");
        var result = new TurnResult(threadId, turnId, status, errorMessageOf(turn));
        synchronized (this) {
            // Skipped once an unsupported request was seen, so that rejectServerRequest's later
            // fail call still records the failure.
            if (!turnCompletion.isDone() && !unsupportedRequestSeen) {
                turnCompletion.complete(result);
            }
        }
    }

    private @NotNull String startThread(@NotNull CodexLaunchConfig config) {
        Map params = new LinkedHashMap<>();
        params.put("cwd", config.cwd());
        params.put("serviceName", "norterex");
        putIfPresent(params, "model", config.model());
        params.put("serviceTier", config.serviceTier());
        // The thread id is read from the response's result.thread.id.
        return threadIdOf(request("thread/start", params), "thread/start result");
    }

    private @NotNull String resumeThread(@NotNull CodexLaunchConfig config) {
        Map params = new LinkedHashMap<>();
        params.put("threadId", Check.notNull(config.threadId()));
        params.put("excludeTurns", true);
        params.put("cwd", config.cwd());
        putIfPresent(params, "model", config.model());
        params.put("serviceTier", config.serviceTier());
        return threadIdOf(request("thread/resume", params), "thread/resume result");
    }

    /**
     * Snapshot of the current turn, or IOException when no turn is known or it has finished.
     */
    private @NotNull TurnRef activeTurn() throws IOException {
        synchronized (this) {
            if (threadId == null || turnId == null || turnCompletion.isDone()) {
                throw new IOException("Codex turn is not active.");
            }
            return new TurnRef(threadId, turnId);
        }
    }

    /**
     * Takes the queue under the monitor and sends outside it. Each entry goes back through steer,
     * which checks closed and turn state again, and the real delivery's outcome is copied onto the
     * future handed out earlier.
     */
    private void flushPendingSteers() {
        List<PendingSteer> pending;
        synchronized (this) {
            if (pendingSteers.isEmpty()) {
                return;
            }
            pending = List.copyOf(pendingSteers);
            pendingSteers.clear();
        }
        for (var steer : pending) {
            CompletableFuture<Void> delivery;
            try {
                delivery = steer(steer.text());
            } catch (RuntimeException | Error e) {
                steer.future().completeExceptionally(e);
                continue;
            }
            delivery.whenComplete((Void value, Throwable error) -> {
                if (error == null) {
                    steer.future().complete(null);
                } else {
                    steer.future().completeExceptionally(error);
                }
            });
        }
    }

    /**
     * Blocks the calling thread until the response, a failure or the request timeout.
     */
    private @NotNull JSONObject request(@NotNull String method, @NotNull Map params) {
        return request(method, params, requestTimeoutMillis);
    }

    private @NotNull JSONObject request(@NotNull String method, @NotNull Map params, long timeoutMillis) {
        var future = sendRequest(method, params);
        try {
            JSONObject response = awaitResponse(method, future, timeoutMillis);
            // A session failure recorded while waiting takes precedence over a successful
            // response.
            throwIfFailed();
            return response;
        } finally {
            // Removed by value even on timeout, so a late response finds nothing and is dropped.
            pendingRequests.values().remove(future);
        }
    }

    private @NotNull CompletableFuture<JSONObject> sendRequest(@NotNull String method, @NotNull Map params) {
        long id = nextRequestId.getAndIncrement();
        var future = new CompletableFuture<JSONObject>();
        // Registered before sending, so a response arriving before send returns still finds its
        // future.
        pendingRequests.put(id, future);
        future.whenComplete(
                (JSONObject value, Throwable error) -> pendingRequests.remove(id, future)
        );
        try {
            send(requestEnvelope(id, method, params));
        } catch (IOException e) {
            // A write failure is reported through the future rather than thrown.
            future.completeExceptionally(e);
        }
        return future;
    }

    /**
     * Notifications carry no id, so no response is awaited. IOException escapes unchecked via
     * SneakyThrows.
     */
    @SneakyThrows
    private void notifyServer(@NotNull String method, @NotNull Map params) {
        throwIfFailed();
        send(requestEnvelope(null, method, params));
    }

    @SneakyThrows
    private void respond(@NotNull Object id, @NotNull Map result) {
        // Echoes the server's id unchanged, whether it is a string or a number.
        send(Map.of("id", id, "result", result));
    }

    // Answers the first unsupported server request with an error and fails the session.
    @SneakyThrows
    private void rejectServerRequest(@NotNull Object id, @NotNull String method) {
        synchronized (this) {
            // Only the first unsupported request in an unfinished turn gets an error reply; later
            // ones get no reply at all.
            if (turnCompletion.isDone() || unsupportedRequestSeen) {
                return;
            }
            unsupportedRequestSeen = true;
        }

        var failure = new IOException("NorteRex does not support Codex server request " + method + ".");
        Map error = new LinkedHashMap<>();
        error.put("code", -32601);
        error.put("message", failure.getMessage());
        try {
            send(Map.of("id", id, "error", error));
        } catch (IOException e) {
            // When the error reply cannot be written, the session is still failed and the write
            // error is rethrown with it attached.
            failure.addSuppressed(e);
            fail(failure);
            throw e;
        }
        fail(failure);
    }

    /**
     * The first failure wins, and once the turn has completed normally this does nothing. The
     * failure field and the future are set together under the monitor.
     */
    private void fail(@NotNull IOException failure) {
        List<PendingSteer> pending;
        synchronized (this) {
            if (turnCompletion.isDone()) {
                return;
            }
            this.failure = failure;
            turnCompletion.completeExceptionally(failure);
            pending = List.copyOf(pendingSteers);
            pendingSteers.clear();
        }
        for (var steer : pending) {
            steer.future().completeExceptionally(failure);
        }
        for (var entry : pendingRequests.entrySet()) {
            if (pendingRequests.remove(entry.getKey(), entry.getValue())) {
                entry.getValue().completeExceptionally(failure);
            }
        }
    }

    /**
     * Rethrows the same stored exception instance on every call, unchecked.
     */
    @SneakyThrows
    private void throwIfFailed() {
        var failure = getFailure();
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Always takes writeLock before connectionLock, and attachTransport takes only connectionLock,
     * so the two never wait on each other in opposite orders.
     */
    private void send(@NotNull Map message) throws IOException {
        synchronized (writeLock) {
            OutputSink transport;
            synchronized (connectionLock) {
                transport = this.transport;
            }
            if (transport == null) {
                throw new IOException("Codex connection is not attached.");
            }
            // The serializer escapes newlines inside strings, so each message stays on one line.
            transport.writeText(JSONValue.toJSONString(message) + "\n");
        }
    }

    // Polls in short intervals so that an exited Codex process is noticed before the timeout.
    @SneakyThrows
    private @NotNull JSONObject awaitResponse(
            @NotNull String method,
            @NotNull CompletableFuture<JSONObject> future,
            long timeoutMillis
    ) {
        // With timeoutMillis 250 the waits are about 100, 100 and 50 ms, then a final zero-length
        // check. The remaining time is computed before each wait, so 0 means this is the last
        // attempt.
        long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        while (true) {
            long remainingNanos = Math.max(0, deadlineNanos - System.nanoTime());
            long intervalMillis = Math.min(100, TimeUnit.NANOSECONDS.toMillis(remainingNanos));
            try {
                return future.get(intervalMillis, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                // A non-null chunk from pollExitStatus is taken to mean the process exited, and
                // its exitCode goes into the message.
                var exit = pollExitStatus();
                if (exit != null) {
                    throw new IOException("Codex exited while waiting for response to "
                            + method + " (exit code " + exit.exitCode() + ").");
                }
                if (remainingNanos == 0) {
                    throw new IOException("Timed out waiting for Codex response to " + method + ".", e);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waiting for Codex response to " + method + ".", e);
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                // IOException causes such as server errors or the close failure are rethrown as
                // is.
                if (cause instanceof IOException) {
                    throw (IOException) cause;
                }
                throw new IOException("Codex request " + method + " failed.", cause);
            }
        }
    }

    private @Nullable OutputChunk pollExitStatus() throws IOException {
        OutputSink transport;
        synchronized (connectionLock) {
            transport = this.transport;
        }
        // Without a transport there is nothing to poll, so waiting continues until the deadline.
        return transport != null ? transport.readChunkAt(0) : null;
    }

    private static @NotNull Map requestEnvelope(
            @Nullable Long id,
            @NotNull String method,
            @NotNull Map params
    ) {
        // A null id produces a notification. The linked map keeps id, method and params in that
        // order in the output.
        Map message = new LinkedHashMap<>();
        if (id != null) {
            message.put("id", id);
        }
        message.put("method", method);
        message.put("params", params);
        return message;
    }

    private static @NotNull String threadIdOf(@NotNull JSONObject result, @NotNull String context) {
        // Reads result.thread.id and names context.thread in the error.
        return getString(getObject(result, "thread", context), "id", context + ".thread");
    }

    @SneakyThrows
    private static @NotNull JSONObject getObject(
            @NotNull JSONObject container,
            @NotNull String field,
            @NotNull String context
    ) {
        // Throws IOException unchecked, so a malformed message aborts the current handleLine or
        // request call.
        if (container.get(field) instanceof JSONObject) {
            return (JSONObject) container.get(field);
        }
        throw new IOException("Codex " + context + " is missing object " + field + ".");
    }

    @SneakyThrows
    private static @NotNull String getString(
            @NotNull JSONObject container,
            @NotNull String field,
            @NotNull String context
    ) {
        // A blank string is treated as missing.
        if (container.get(field) instanceof String && !((String) container.get(field)).isBlank()) {
            return (String) container.get(field);
        }
        throw new IOException("Codex " + context + " is missing string " + field + ".");
    }

    private static @Nullable String errorMessageOf(@NotNull JSONObject turn) {
        // Falls back to the serialized error object when message is absent or blank, e.g.
        // {"code":1} becomes the text {"code":1}.
        if (!(turn.get("error") instanceof JSONObject)) {
            return null;
        }
        var error = (JSONObject) turn.get("error");
        return error.get("message") instanceof String && !((String) error.get("message")).isBlank()
                ? (String) error.get("message")
                : JSONValue.toJSONString(error);
    }

    private static @NotNull String failureMessage(@NotNull JSONObject error) {
        // An error of {"message":"boom"} yields "Codex request failed: boom".
        return error.get("message") instanceof String && !((String) error.get("message")).isBlank()
                ? "Codex request failed: " + error.get("message")
                : "Codex request failed: " + JSONValue.toJSONString(error);
    }

    private static @Nullable JSONObject parseObject(@NotNull String line) {
        try {
            var parsed = new JSONParser().parse(line);
            // JSON arrays, numbers and parse failures all give null, so plain log output on stdout
            // is skipped.
            return parsed instanceof JSONObject ? (JSONObject) parsed : null;
        } catch (ParseException e) {
            return null;
        }
    }

    private static void putIfPresent(@NotNull Map params, @NotNull String key, @Nullable String value) {
        // Blank values are omitted like null ones.
        if (value != null && !value.isBlank()) {
            params.put(key, value);
        }
    }

    /**
     * Builds an already-failed future so steer can report rejection without throwing.
     */
    private static <T> @NotNull CompletableFuture<T> failedFuture(@NotNull Throwable error) {
        var future = new CompletableFuture<T>();
        future.completeExceptionally(error);
        return future;
    }
}
