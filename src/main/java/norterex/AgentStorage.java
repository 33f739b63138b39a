package norterex;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 Manages Agent conversation storage directories.
 */
public final class AgentStorage {
    static final RelativePath storageDirectory = RelativePath.ROOT;
    private static final RelativePath createdMarker = RelativePath.of("_CREATED");
    private static final RelativePath updatedMarker = RelativePath.of("_UPDATED");
    private static final RelativePath pendingDeleteMarker = RelativePath.of("_DELETE_PENDING");
    private static final RelativePath failedDeleteMarker = RelativePath.of("_DELETE_FAILED");
    private static final RelativePath versionMarker = RelativePath.of("_VERSION");
    private static final RelativePath lockMarker = RelativePath.of("_LOCK");
    private static final Logger log = LoggerFactory.getLogger("norterex.agent.storage");

    /**
     Describes Agent storage state for diagnostics.

     @param commonRoot repository common root, or {@code null}.
     @param conversationId conversation identifier.
     @return diagnostic Agent storage state.
     */
    public static @NotNull String describe(
        final @Nullable Path commonRoot,
        final @NotNull String conversationId
    ) {
        if (commonRoot == null)
            return "commonRoot=<null>";

        final var rootConversationState = describeState(AgentPaths.conversationPath(commonRoot, conversationId));
        final var subConversationState = describeState(AgentPaths.deletingConversationPath(commonRoot, conversationId));
        final var ans = "commonRoot='" + commonRoot
            + "', conversationId='" + conversationId
            + "', conversationPaths=" + List.of(rootConversationState, subConversationState);

        return ans;
    }

    /**
     Opens a new update of the Agent conversation storing files in the specified directory.

     <p>This operation serializes writers for the same Agent conversation through the
     shared Agent conversation lock and records an update interval in
     {@code updatedMarker}. The storage version is initialized while the exclusive
     lock is held.
     </p>

     @param fs Agent conversation storage directory to open.
     @return opened Agent conversation update.
     @throws IOException if the lock cannot be acquired or the update start record cannot be written.
     @throws IllegalArgumentException if argument is {@code null}.
     */
    public @NotNull UpdateHandle beginUpdate(
        final @NotNull AgentFileSystem fs
    ) throws IOException {
        fs.ensureRoot();

        final var handle = Check.notNull(AgentStorageLock.callExclusive(fs, () -> {
            final var hadOldUpdateMarker = fs.exists(updatedMarker);

            if (hadOldUpdateMarker)
                readUpdateMarker(fs);

            final var updateId = UUID.randomUUID();
            final var start = System.currentTimeMillis();

            createMarkerIfAbsent(fs, createdMarker);

            if (hadOldUpdateMarker)
                appendUpdateRecord(fs, "BEGIN", updateId, start);
            else
                writeBeginMarker(fs, updateId, start);

            AgentStorageVersion.initialize(fs);
            return new UpdateHandle(this, fs, updateId);
        }));

        return handle;
    }

    /**
     Opens the Agent conversation as a new update.

     The operation returns {@code null} when the supplied path is not an initialized
     Agent conversation storage directory.

     @param path path that should be the Agent conversation storage directory.
     @return opened Agent conversation update, or {@code null} when the directory does not exist.
     @throws IOException if the lock cannot be acquired or the update start record cannot be written.
     @throws IllegalArgumentException if argument is {@code null}.
     */
    @Nullable UpdateHandle openConversation(
        final @NotNull Path path
    ) throws IOException {
        final var fs = AgentPaths.openAgentStoreFor(path);

        if (!fs.exists(storageDirectory))
            return null;

        return AgentStorageLock.callIfPresent(fs, () -> {
            if (fs.exists(storageDirectory))
                return beginUpdate(fs);

            return null;
        });
    }

    /**
     Deletes a marker file or directory from an existing Agent conversation.

     @param path path that should be the Agent conversation storage directory.
     @param marker marker that should be deleted.
     @param conversationId conversation identifier.
     @param checkTimestamps {@code true} to verify Agent storage timestamps.
     @throws IOException if the marker cannot be deleted.
     @throws IllegalArgumentException if an argument is {@code null}.
     */
    public void deleteMarker(
        final @Nullable Path path,
        final @NotNull RelativePath marker,
        final @NotNull String conversationId,
        final boolean checkTimestamps
    ) throws IOException {
        if (path == null)
            return;

        final var fs = openConversationDirectory(path, conversationId, false);

        if (fs == null)
            return;

        deleteMarkerIfPresent(fs, marker, checkTimestamps, true);
    }

    /**
     Deletes an existing Agent conversation storage directory.

     <p>Nothing is done when the conversation storage directory does not exist.
     </p>

     @param path path that should be the Agent conversation storage directory.
     @param conversationId conversation identifier.
     @param checkTimestamps {@code true} to verify creation and update markers.
     @throws IOException if conversation cannot be deleted.
     @throws IllegalArgumentException if an argument is {@code null}.
     */
    public void deleteConversation(
        final @NotNull Path path,
        final @NotNull String conversationId,
        final boolean checkTimestamps
    ) throws IOException {
        final var fs = openConversationDirectory(path, conversationId, true);

        if (fs == null)
            return;

        deleteMarkerIfPresent(fs, storageDirectory, checkTimestamps, false);
    }

    /**
     Marks an Agent conversation for deletion.

     @param path path that should be the Agent conversation storage directory.
     @param conversationId conversation identifier.
     @param details recorded pending-deletion details.
     @return {@code true} when a marker was created.
     @throws IOException if path is not an Agent conversation storage directory or details cannot be written.
     @throws IllegalArgumentException if an argument is {@code null}.
     */
    public boolean markPendingDeletion(
        final @Nullable Path path,
        final @NotNull String conversationId,
        final @NotNull String details
    ) throws IOException {
        if (path == null)
            throw new IOException("Agent pending deletion requires a repository common root.");

        if (details.isBlank())
            throw new IOException("Agent pending deletion marker contents must not be blank.");

        final var fs = resolveConversationDirectory(path, conversationId, false);
        final var exists = fs.exists(storageDirectory);

        if (exists && !fs.isDirectory(storageDirectory))
            throw new AgentIOException("Invalid Agent conversation storage directory: " + fs.getRoot());

        fs.ensureRoot();

        try (final var handle = exists ? null : beginUpdate(fs)) {
            return Check.notNull(AgentStorageLock.callExclusive(fs, () -> {
                if (fs.exists(pendingDeleteMarker)) {
                    if (!fs.isRegularFile(pendingDeleteMarker))
                        throw new AgentIOException("Invalid Agent pending deletion marker: " + fs.resolvePath(pendingDeleteMarker));

                    return false;
                }

                fs.createText(pendingDeleteMarker, details, StandardCharsets.UTF_8);
                return true;
            }));
        }
    }

    /**
     Moves an existing Agent conversation to its pending-deletion directory.

     @param path repository common root.
     @param conversationId conversation identifier.
     @param details recorded pending-deletion details.
     @return {@code true} when the conversation was moved.
     @throws IOException if conversation cannot be moved.
     @throws IllegalArgumentException if an argument is {@code null}.
     */
    public boolean moveToPendingDeletion(
        final @NotNull Path path,
        final @NotNull String conversationId,
        final @NotNull String details
    ) throws IOException {
        final var fs = AgentPaths.openAgentStore(path);
        final var conversationName = AgentPaths.agentSubPath(conversationId);
        final var deletingName = AgentPaths.deletingDirName(conversationId);
        final var conversationDir = fs.subRoot(conversationName);

        if (!conversationDir.exists(storageDirectory))
            return false;

        if (fs.exists(deletingName))
            throw new AgentIOException("Agent deleting conversation path already exists: " + fs.resolvePath(deletingName));

        if (!markPendingDeletion(path, conversationId, details))
            throw new AgentIOException("Agent conversation is already marked for deletion: " + conversationDir.getRoot());

        try {
            fs.move(conversationName, deletingName);
        } catch (final IOException | RuntimeException moveException) {
            try {
                final var failureDetails = formatWithStackTrace(
                    "Failed to move Agent conversation to pending deletion directory" +
                        " (conversationPath='" + conversationDir.getRoot() + "')",
                    moveException
                );

                AgentStorageLock.runIfPresent(conversationDir, () -> writeDeleteFailure(conversationDir, failureDetails));
            } catch (final IOException | RuntimeException failureException) {
                moveException.addSuppressed(failureException);
            }

            throw moveException;
        }

        log.info(
            "Moved Agent conversation to pending deletion directory" +
                " (conversationId='" + conversationId + "'" +
                ", conversationPath='" + conversationDir.getRoot() + "'" +
                ", deletingConversationPath='" + fs.resolvePath(deletingName) + "')"
        );
        return true;
    }

    /**
     Checks whether an existing Agent conversation is pending deletion without blocking on its lock.

     @param path path that should be the Agent conversation storage directory.
     @param conversationId conversation identifier.
     @return {@code true} when a marker exists.
     */
    public boolean isConversationPendingDeletion(
        final @Nullable Path path,
        final @NotNull String conversationId
    ) {
        if (path == null)
            return false;

        return isPendingDeletion(AgentPaths.conversationPath(path, conversationId));
    }

    /**
     Checks whether an Agent conversation path has a pending-deletion marker without blocking on its lock.

     @param conversationPath Agent conversation path.
     @return {@code true} when a marker exists.
     */
    public boolean isPendingDeletion(
        final @NotNull Path conversationPath
    ) {
        return Files.exists(conversationPath.resolve("_DELETE_PENDING"), LinkOption.NOFOLLOW_LINKS);
    }

    /**
     Reads an existing Agent pending-deletion marker.

     <p>This diagnostic snapshot blocks while the Agent conversation lock is held and
     returns {@code null} when the supplied path is not an initialized Agent
     conversation storage directory or no marker exists.
     </p>

     @param path path that should be the Agent conversation storage directory.
     @param conversationId conversation identifier.
     @return marker details, or {@code null}.
     @throws IOException if the marker cannot be read.
     @throws IllegalArgumentException if an argument is {@code null}.
     */
    public @Nullable String readPendingDeletion(
        final @Nullable Path path,
        final @NotNull String conversationId
    ) throws IOException {
        if (path == null)
            return null;

        final var fs = openConversationDirectory(path, conversationId, true);

        if (fs == null)
            return null;

        return AgentStorageLock.callIfPresent(fs, () -> {
            if (!fs.exists(pendingDeleteMarker))
                return null;

            if (!fs.isRegularFile(pendingDeleteMarker))
                throw new AgentIOException("Invalid Agent pending deletion marker: " + fs.resolvePath(pendingDeleteMarker));

            return fs.readText(pendingDeleteMarker, StandardCharsets.UTF_8);
        });
    }

    /**
     Records a deletion failure for an existing Agent conversation.

     <p>This method blocks while the Agent conversation lock is held. It writes
     {@code failedDeleteMarker} in the Agent conversation storage directory and does
     nothing when the conversation storage directory no longer exists.
     </p>

     @param path path that should be the Agent conversation storage directory.
     @param conversationId conversation identifier.
     @param failureDetails deletion failure details.
     @throws IOException if the marker cannot be updated.
     @throws IllegalArgumentException if an argument is {@code null}.
     */
    public void recordDeletionFailure(
        final @Nullable Path path,
        final @NotNull String conversationId,
        final @NotNull String failureDetails
    ) throws IOException {
        if (path == null)
            return;

        if (failureDetails.isBlank())
            throw new IOException("Agent deletion failure details must not be blank.");

        final var fs = openConversationDirectory(path, conversationId, true);

        if (fs == null)
            return;

        AgentStorageLock.runIfPresent(fs, () -> writeDeleteFailure(fs, failureDetails));
    }

    /**
     Deletes an existing Agent conversation, starting now and using a file timestamp tolerance of 2000 ms.

     @param path path that should be the Agent conversation storage directory.
     @param conversationId conversation identifier.
     @param checkTimestamps {@code true} to verify Agent storage timestamps.
     @throws IOException if conversation cannot be deleted.
     @throws IllegalArgumentException if an argument is {@code null}.
     */
    public void deleteExpiredConversation(
        final @Nullable Path path,
        final @NotNull String conversationId,
        final boolean checkTimestamps
    ) throws IOException {
        deleteConversationWithin(path, conversationId, checkTimestamps, System.currentTimeMillis(), 2_000L);
    }

    /**
     Deletes an existing Agent conversation, checking file timestamps against the recorded Agent storage bounds.

     <p>If deletion fails for a reason other than busy storage, the failure is recorded.
     </p>

     @param path path that should be the Agent conversation storage directory.
     @param conversationId conversation identifier.
     @param checkTimestamps {@code true} to verify Agent storage timestamps.
     @param deleteStartedAtMillis millisecond timestamp when the deletion started.
     @param fileTimestampToleranceMillis allowed file timestamp deviation in milliseconds.
     @throws IOException if conversation cannot be deleted.
     @throws IllegalArgumentException if conversationId is {@code null} or the tolerance is negative.
     */
    public void deleteConversationWithin(
        final @Nullable Path path,
        final @NotNull String conversationId,
        final boolean checkTimestamps,
        final long deleteStartedAtMillis,
        final long fileTimestampToleranceMillis
    ) throws IOException {
        if (fileTimestampToleranceMillis < 0L)
            throw new IllegalArgumentException("Agent storage file timestamp tolerance must not be negative.");

        if (path == null)
            return;

        final var fs = openConversationDirectory(path, conversationId, true);

        if (fs == null)
            return;

        try {
            AgentStorageLock.deleteExclusive(fs, lastModified -> {
                if (!fs.exists(storageDirectory))
                    return;

                final var limits = computeDeletionBounds(
                    fs,
                    checkTimestamps,
                    addSaturated(deleteStartedAtMillis, fileTimestampToleranceMillis),
                    fileTimestampToleranceMillis,
                    false
                );

                if (log.isInfoEnabled())
                    log.info(
                        "Deleting Agent storage conversation path" +
                            " (conversationPath='" + fs.getRoot() + "'" +
                            ", timestampCheckEnabled=" + checkTimestamps +
                            ", deleteStartedAtMillis=" + deleteStartedAtMillis +
                            ", fileTimestampToleranceMillis=" + fileTimestampToleranceMillis +
                            ", deletionBounds=" + describeDeletionBounds(limits) +
                            ", initialStorageState=" + describeState(fs.getRoot()) +
                            ")"
                    );
                deleteMarkedPath(fs, storageDirectory, limits, checkTimestamps, lastModified, false);
            }, () -> fs.delete(pendingDeleteMarker));
        } catch (final IOException | RuntimeException deleteException) {
            if (!hasBusyCause(deleteException)) {
                try {
                    recordDeletionFailure(path, conversationId, describeDeleteFailure(fs.getRoot(), deleteException));
                } catch (final IOException | RuntimeException failureException) {
                    deleteException.addSuppressed(failureException);
                }
            }

            throw deleteException;
        }
    }

    /**
     Marks an opened Agent conversation update as finished.

     @param fs Agent conversation storage directory.
     @param updateId update identifier returned by {@link #beginUpdate(AgentFileSystem)}.
     @throws IOException if the update marker is invalid or the update is not active.
     @throws IllegalArgumentException if an argument is {@code null}.
     */
    void endUpdate(
        final @NotNull AgentFileSystem fs,
        final @NotNull UUID updateId
    ) throws IOException {
        AgentStorageLock.runExclusive(fs, () -> {
            final var marker = readUpdateMarker(fs);
            final var start = marker.activeUpdates().get(updateId);

            if (start == null)
                throw new IOException("Agent storage update is not active: " + updateId);

            final var end = System.currentTimeMillis();

            if (end < start)
                throw new IOException("Agent storage update finished before it started: " + updateId);

            appendUpdateRecord(fs, "END", updateId, end);
        });
    }

    /**
     Acquires the Agent storage lock when a marker exists and deletes it.

     @param fs Agent conversation storage directory.
     @param marker marker that should be deleted.
     @param checkTimestamps {@code true} to verify the Agent storage lifetime.
     @param allowUnfinishedUpdate {@code true} to treat an unfinished update as lasting until now.
     @throws IOException if the marker cannot be deleted.
     @throws IllegalArgumentException if argument is {@code null}.
     */
    private void deleteMarkerIfPresent(
        final @NotNull AgentFileSystem fs,
        final @NotNull RelativePath marker,
        final boolean checkTimestamps,
        final boolean allowUnfinishedUpdate
    ) throws IOException {
        if (!fs.exists(marker))
            return;

        AgentStorageLock.callIfPresent(fs, () -> {
            if (!fs.exists(marker))
                return null;

            final var limits = computeDeletionBounds(fs, checkTimestamps, Long.MAX_VALUE, 2000L, allowUnfinishedUpdate);
            final var lastModified = fs.readAttributes(marker).lastModifiedTime().toMillis();

            deleteMarkedPath(fs, marker, limits, checkTimestamps, lastModified, !marker.equals(storageDirectory));
            return null;
        });
    }

    /**
     Deletes a previously verified Agent storage path.

     @param fs Agent conversation storage directory.
     @param pathToDelete path below the Agent conversation storage directory that should be deleted.
     @param limits deletion time bounds.
     @param checkTimestamps {@code true} to verify the Agent storage lifetime.
     @param lastModified last-modified timestamp of the path in milliseconds.
     @param deleteOnlyMarker {@code true} to keep the remaining metadata markers.
     @throws IOException if a file cannot be deleted.
     @throws IllegalArgumentException if argument is {@code null}.
     */
    private void deleteMarkedPath(
        final @NotNull AgentFileSystem fs,
        final @NotNull RelativePath pathToDelete,
        final @NotNull DeletionBounds limits,
        final boolean checkTimestamps,
        final long lastModified,
        final boolean deleteOnlyMarker
    ) throws IOException {
        checkDeletionBounds(fs, pathToDelete, limits, false, lastModified);
        fs.walk(pathToDelete, new MarkerDeleter(
            this,
            pathToDelete,
            fs,
            limits,
            deleteOnlyMarker,
            checkTimestamps
        ));

        if (!deleteOnlyMarker && pathToDelete.equals(storageDirectory))
            deleteMarkers(fs, limits, checkTimestamps);
    }

    /**
     Deletes the remaining metadata marker files of the conversation storage directory.

     @param fs Agent conversation storage directory.
     @param limits deletion time bounds.
     @param checkTimestamps {@code true} to verify the creation marker timestamp.
     @throws IOException if any marker file cannot be deleted.
     @throws IllegalArgumentException if argument is {@code null}.
     */
    private void deleteMarkers(
        final @NotNull AgentFileSystem fs,
        final @NotNull DeletionBounds limits,
        final boolean checkTimestamps
    ) throws IOException {
        for (final var markersToDelete : List.of(versionMarker, createdMarker, failedDeleteMarker, updatedMarker)) {
            if (!fs.exists(markersToDelete))
                continue;

            final var lastModified = fs.readAttributes(markersToDelete).lastModifiedTime().toMillis();

            deleteMarkerFile(fs, markersToDelete, limits, markersToDelete.equals(createdMarker) && checkTimestamps, lastModified);
        }
    }

    /**
     Deletes one Agent storage marker file after checking deletion bounds.

     @param fs Agent conversation storage directory.
     @param marker marker that should be deleted.
     @param limits deletion time bounds.
     @param checkCreateMarkerTimestamp {@code true} to verify the marker timestamp against the deletion bounds.
     @param lastModified last-modified timestamp of the marker in milliseconds.
     @throws IOException if the marker cannot be deleted.
     @throws IllegalArgumentException if argument is {@code null}.
     */
    private void deleteMarkerFile(
        final @NotNull AgentFileSystem fs,
        final @NotNull RelativePath marker,
        final @NotNull DeletionBounds limits,
        final boolean checkCreateMarkerTimestamp,
        final long lastModified
    ) throws IOException {
        checkDeletionBounds(fs, marker, limits, checkCreateMarkerTimestamp, lastModified);
        fs.delete(marker);
    }

    /**
     Verifies that an existing Agent storage path is within the allowed time bounds.

     @param fs Agent conversation storage directory.
     @param path path below the Agent conversation storage directory that should be deleted.
     @param limits deletion time bounds.
     @param checkCreateMarkerTimestamp {@code true} to verify the timestamp against the deletion bounds.
     @param lastModified last-modified timestamp of the path in milliseconds.
     @throws IOException if the path is outside the lifetime of the Agent storage.
     @throws IllegalArgumentException if argument is {@code null}.
     */
    final void checkDeletionBounds(
        final @NotNull AgentFileSystem fs,
        final @NotNull RelativePath path,
        final @NotNull DeletionBounds limits,
        final boolean checkCreateMarkerTimestamp,
        final long lastModified
    ) throws IOException {
        final var pathToDelete = fs.resolvePath(path);

        if (checkCreateMarkerTimestamp) {
            if (lastModified < limits.minimumAllowedMillis())
                throw refuseDeletion(
                    "Refusing to delete path older than Agent storage creation marker: " + pathToDelete,
                    pathToDelete,
                    limits,
                    true,
                    lastModified,
                    ""
                );

            if (lastModified > limits.maximumDeletionMillis())
                throw refuseDeletion(
                    "Refusing to delete path newer than the deletion start time: " + pathToDelete,
                    pathToDelete,
                    limits,
                    true,
                    lastModified,
                    ""
                );

            if (!containsInstant(limits.updateIntervals(), lastModified))
                throw refuseDeletion(
                    "Refusing to delete path outside recorded Agent storage update intervals: " + pathToDelete,
                    pathToDelete,
                    limits,
                    true,
                    lastModified,
                    describeIntervalGap(limits.updateIntervals(), lastModified)
                );
        }
    }

    /**
     Computes deletion timestamp bounds for an existing Agent storage directory.

     <p>The lower bound is the creation marker's modification time minus the tolerance,
     the upper bound is the supplied deletion start. Without timestamp checks, no
     update intervals are recorded.
     </p>

     @param fs Agent conversation storage directory.
     @param checkCreateMarkerTimestamp {@code true} to verify Agent storage timestamps.
     @param deletionStartedAt upper bound of the deletion interval.
     @param oldUpdateTolerance tolerance subtracted from recorded timestamps.
     @param allowUnfinishedUpdate {@code true} to treat an unfinished update as lasting until now.
     @return Agent storage deletion bounds.
     @throws IOException if the Agent storage directory is invalid or marker files cannot be read.
     @throws IllegalArgumentException if argument is {@code null}.
     */
    private @NotNull DeletionBounds computeDeletionBounds(
        final @NotNull AgentFileSystem fs,
        final boolean checkCreateMarkerTimestamp,
        final long deletionStartedAt,
        final long oldUpdateTolerance,
        final boolean allowUnfinishedUpdate
    ) throws IOException {
        if (!fs.isDirectory(storageDirectory))
            throw new AgentIOException("Invalid Agent conversation storage directory: " + fs.getRoot());

        if (!checkCreateMarkerTimestamp)
            return new DeletionBounds(fs.getRoot(), 0L, List.of(), deletionStartedAt);

        final var hasUpdateMarker = fs.exists(updatedMarker);
        final var updateMarker = hasUpdateMarker ? readUpdateMarker(fs) : null;

        if (fs.exists(createdMarker) && hasUpdateMarker || !hasOnlyKnownEntries(fs)) {
            final var creationMarkerTime = markerModifiedMillis(fs, createdMarker);

            return new DeletionBounds(
                fs.getRoot(),
                subtractNonNegative(creationMarkerTime, oldUpdateTolerance),
                mergeUpdateIntervals(
                    fs,
                    updateMarker != null ? updateMarker : readUpdateMarker(fs),
                    oldUpdateTolerance,
                    allowUnfinishedUpdate
                ),
                deletionStartedAt
            );
        }

        // A directory pending deletion that holds only known marker files accepts any timestamp.
        return new DeletionBounds(
            fs.getRoot(),
            0L,
            List.of(new TimeInterval(0L, Long.MAX_VALUE)),
            deletionStartedAt
        );
    }

    /**
     Opens an existing Agent conversation storage directory.

     @param path path that should be the Agent conversation storage directory.
     @param conversationId conversation identifier.
     @param createProjectStorage selects how the conversation storage directory is resolved.
     @return existing Agent conversation storage directory, or {@code null}.
     @throws IOException if the Agent directory is invalid.
     @throws IllegalArgumentException if an argument is {@code null}.
     */
    private @Nullable AgentFileSystem openConversationDirectory(
        final @NotNull Path path,
        final @NotNull String conversationId,
        final boolean createProjectStorage
    ) throws IOException {
        final var fs = resolveConversationDirectory(path, conversationId, createProjectStorage);

        if (!fs.exists(storageDirectory))
            return null;

        if (!fs.isDirectory(storageDirectory))
            throw new AgentIOException("Invalid Agent conversation storage directory: " + fs.getRoot());

        return fs;
    }

    /**
     Resolves the Agent conversation storage directory.

     @param path path that should be the Agent conversation storage directory.
     @param conversationId conversation identifier.
     @param createProjectStorage selects how the conversation storage directory is resolved.
     @return resolved Agent conversation storage directory.
     @throws IOException if the Agent directory is invalid.
     @throws IllegalArgumentException if an argument is {@code null}.
     */
    private @NotNull AgentFileSystem resolveConversationDirectory(
        final @NotNull Path path,
        final @NotNull String conversationId,
        final boolean createProjectStorage
    ) throws IOException {
        final var ans = createProjectStorage ?
            AgentPaths.openHomeStore(path, conversationId) :
            AgentPaths.openSubStore(path, conversationId);

        return ans;
    }

    /**
     Returns whether an exception indicates that Agent storage is busy.

     @param exception thrown exception.
     @return {@code true} for busy storage.
     */
    private static boolean hasBusyCause(
        final @NotNull Throwable exception
    ) {
        for (var cause = exception; cause != null; cause = cause.getCause())
            if (cause instanceof AgentFileSystemException)
                return true;

        return false;
    }

    /**
     Checks whether an instant is within one of sorted Agent storage intervals.

     @param intervals sorted Agent storage lifetime intervals.
     @param instant instant to check.
     @return {@code true} when the instant is recorded.
     @throws IllegalArgumentException if intervals is {@code null}.
     */
    private static boolean containsInstant(
        final @NotNull List<TimeInterval> intervals,
        final long instant
    ) {
        var from = 0;
        var before = intervals.size() - 1;

        while (from <= before) {
            final var center = (from + before) >>> 1;
            final var interval = intervals.get(center);

            if (instant < interval.start())
                before = center - 1;
            else if (instant > interval.end())
                from = center + 1;
            else
                return true;
        }

        return false;
    }

    /**
     Describes timestamp distance from an invalid instant to recorded Agent storage intervals.

     @param intervals sorted Agent storage lifetime intervals.
     @param instant timestamp that is not inside an interval.
     @return nearest-interval diagnostics.
     @throws IllegalArgumentException if a mandatory argument is {@code null}.
     */
    private static @NotNull String describeIntervalGap(
        final @NotNull List<TimeInterval> intervals,
        final long instant
    ) {
        var from = 0;
        var before = intervals.size() - 1;

        while (from <= before) {
            final var center = (from + before) >>> 1;
            final var interval = intervals.get(center);

            if (instant < interval.start())
                before = center - 1;
            else if (instant > interval.end()) {
                from = center + 1;
            } else {
                return "";
            }
        }

        final var ans = new StringBuilder();

        if (before >= 0)
            ans.append(";afterLastInterval=").append(instant - intervals.get(before).end()).append("ms");

        if (from < intervals.size())
            ans.append(";beforeNextInterval=").append(intervals.get(from).start() - instant).append("ms");

        final var answer = ans.toString();

        return answer;
    }

    /**
     Builds an exception for a path outside deletion bounds and logs diagnostics.

     @param message deterministic exception message.
     @param path path being deleted.
     @param limits deletion time bounds.
     @param timestampCheckEnabled timestamp verification status.
     @param lastModified path modification time.
     @param timestampDetails timestamp-specific details.
     @return exception to throw.
     @throws IllegalArgumentException if argument is {@code null}.
     */
    private static @NotNull IOException refuseDeletion(
        final @NotNull String message,
        final @NotNull Path path,
        final @NotNull DeletionBounds limits,
        final boolean timestampCheckEnabled,
        final long lastModified,
        final @NotNull String timestampDetails
    ) {
        final var diagnostic = message +
            " (lastModifiedMillis=" + lastModified +
            timestampDetails +
            ")";

        log.warn(
            "Refusing to delete Agent storage path" +
                " (message='" + diagnostic + "'" +
                ", path='" + path + "'" +
                ", pathState=" + describePathState(path) +
                ", lastModifiedMillis=" + lastModified +
                ", timestampCheckEnabled=" + timestampCheckEnabled +
                ", deletionBounds=" + describeDeletionBounds(limits) +
                ", currentStorageState=" + describeState(limits.rootPath()) +
                ")"
        );
        return new AgentIOException(diagnostic);
    }

    /**
     Reads and verifies Agent storage update intervals.

     <p>The marker is formatted as
     {@code norterex-agent-update-intervals-v1} followed by lines of the format
     {@code BEGIN<TAB>uuid<TAB>startedAtMillis} and
     {@code END<TAB>uuid<TAB>finishedAtMillis}. Timestamps are non-negative
     millisecond timestamps without leading zeroes.
     </p>

     @param fs Agent conversation storage directory.
     @return parsed Agent storage update state.
     @throws IOException if the marker cannot be read or is invalid.
     @throws IllegalArgumentException if {@code fs} is {@code null}.
     */
    private static @NotNull UpdateMarkerState readUpdateMarker(
        final @NotNull AgentFileSystem fs
    ) throws IOException {
        final BasicFileAttributes attributes;

        try {
            attributes = fs.readAttributes(updatedMarker);
        } catch (final NoSuchFileException exception) {
            throw new AgentIOException("Missing required Agent storage marker: " + fs.resolvePath(updatedMarker), exception);
        }

        if (!attributes.isRegularFile())
            throw invalidUpdateMarker(fs, "marker is not a regular file");

        final var text = fs.readText(updatedMarker, StandardCharsets.UTF_8);

        if (!text.endsWith("\n") || text.indexOf('\r') >= 0)
            throw invalidUpdateMarker(fs, "invalid line termination");

        final var fields = text.substring(0, text.length() - 1).split("\n", -1);

        if (fields.length == 0 || !fields[0].equals("norterex-agent-update-intervals-v1"))
            throw invalidUpdateMarker(fs, "missing or unsupported header");

        final var beginIds = new HashSet<UUID>();
        final var activeIds = new LinkedHashMap<UUID, Long>();
        final var intervals = new ArrayList<TimeInterval>();

        for (var line = 1; line < fields.length; line++) {
            final var record = fields[line].split("\\t", -1);

            if (record.length != 3)
                throw invalidUpdateMarker(fs, "invalid record at line " + (line + 1));

            final UUID uuid;
            final long timestamp;

            try {
                uuid = UUID.fromString(record[1]);
                timestamp = Long.parseLong(record[2]);
            } catch (final IllegalArgumentException exception) {
                throw invalidUpdateMarkerCause(fs, "invalid record at line " + (line + 1), exception);
            }

            if (!uuid.toString().equals(record[1]) || timestamp < 0L || !Long.toString(timestamp).equals(record[2]))
                throw invalidUpdateMarker(fs, "non-canonical record at line " + (line + 1));

            switch (record[0]) {
            case "BEGIN":
                if (!beginIds.add(uuid))
                    throw invalidUpdateMarker(fs, "duplicate update identifier at line " + (line + 1));

                activeIds.put(uuid, timestamp);
                break;
            case "END":
                final var startedAt = activeIds.remove(uuid);

                if (startedAt == null)
                    throw invalidUpdateMarker(fs, "unmatched update completion at line " + (line + 1));

                if (timestamp < startedAt)
                    throw invalidUpdateMarker(fs, "update completion precedes its start at line " + (line + 1));

                intervals.add(new TimeInterval(startedAt, timestamp));
                break;
            default:
                throw invalidUpdateMarker(fs, "unknown record at line " + (line + 1));
            }
        }

        return new UpdateMarkerState(intervals, activeIds);
    }

    /**
     Converts update marker records to merged deletion-audit intervals.

     @param fs Agent conversation storage directory.
     @param updateState Agent storage update state.
     @param oldUpdateTolerance tolerance subtracted from each interval start.
     @param allowUnfinishedUpdate {@code true} to treat an unfinished update through the current time.
     @return sorted, non-overlapping Agent storage intervals.
     @throws IOException if an update interval is invalid.
     @throws IllegalArgumentException if a mandatory argument is {@code null}.
     */
    private static @NotNull List<TimeInterval> mergeUpdateIntervals(
        final @NotNull AgentFileSystem fs,
        final @NotNull UpdateMarkerState updateState,
        final long oldUpdateTolerance,
        final boolean allowUnfinishedUpdate
    ) throws AgentIOException {
        final var intervals = new ArrayList<>(updateState.intervals());

        if (!updateState.activeUpdates().isEmpty()) {
            if (!allowUnfinishedUpdate)
                throw invalidUpdateMarker(fs, "unfinished Agent storage update");

            final var now = System.currentTimeMillis();

            for (final var startedAt : updateState.activeUpdates().values()) {
                if (now < startedAt)
                    throw invalidUpdateMarker(fs, "active Agent storage update starts in the future");

                intervals.add(new TimeInterval(startedAt, now));
            }
        }

        if (intervals.isEmpty())
            throw invalidUpdateMarker(fs, "no Agent storage update intervals");

        intervals.sort(
            Comparator
                .comparingLong(TimeInterval::start)
                .thenComparingLong(TimeInterval::end)
        );

        final var merged = new ArrayList<TimeInterval>();

        for (final var interval : intervals) {
            final var start = subtractNonNegative(interval.start(), oldUpdateTolerance);

            if (merged.isEmpty()) {
                merged.add(new TimeInterval(start, interval.end()));
                continue;
            }

            final var last = merged.getLast();

            if (start <= last.end()) {
                // Overlapping intervals are merged into the last one.
                merged.set(merged.size() - 1, new TimeInterval(last.start(), Math.max(last.end(), interval.end())));
            } else {
                merged.add(new TimeInterval(start, interval.end()));
            }
        }

        final var ans = List.copyOf(merged);

        return ans;
    }

    /**
     Subtracts a zero-clamped period from a timestamp.

     @param value timestamp.
     @param toleranceMillis period to subtract in milliseconds.
     @return clamped timestamp.
     */
    private static long subtractNonNegative(
        final long value,
        final long toleranceMillis
    ) {
        return value >= toleranceMillis ? value - toleranceMillis : 0L;
    }

    /**
     Adds non-negative offsets without crossing {@link Long#MAX_VALUE}.

     @param first first addend.
     @param second second addend.
     @return saturated sum.
     */
    private static long addSaturated(
        final long first,
        final long second
    ) {
        return first <= Long.MAX_VALUE - second ? first + second : Long.MAX_VALUE;
    }

    /**
     Writes the first Agent storage update marker.

     @param fs Agent conversation storage directory.
     @param updateId update identifier.
     @param startedAtMillis update start timestamp in milliseconds.
     @throws IOException if writing fails.
     @throws IllegalArgumentException if a mandatory argument is {@code null}.
     */
    private static void writeBeginMarker(
        final @NotNull AgentFileSystem fs,
        final @NotNull UUID updateId,
        final long startedAtMillis
    ) throws IOException {
        fs.createText(
            updatedMarker,
            "norterex-agent-update-intervals-v1\n" + formatUpdateRecord("BEGIN", updateId, startedAtMillis),
            StandardCharsets.UTF_8
        );
    }

    /**
     Appends one Agent storage update marker record.

     @param fs Agent conversation storage directory.
     @param kind marker record kind.
     @param updateId update identifier.
     @param timestampMillis record timestamp in milliseconds.
     @throws IOException if writing fails.
     @throws IllegalArgumentException if a mandatory argument is {@code null}.
     */
    private static void appendUpdateRecord(
        final @NotNull AgentFileSystem fs,
        final @NotNull String kind,
        final @NotNull UUID updateId,
        final long timestampMillis
    ) throws IOException {
        fs.appendText(updatedMarker, formatUpdateRecord(kind, updateId, timestampMillis), StandardCharsets.UTF_8);
    }

    /**
     Formats one Agent storage update marker record.

     @param kind marker record kind.
     @param updateId update identifier.
     @param timestampMillis record timestamp in milliseconds.
     @return newline-terminated update marker record.
     @throws IllegalArgumentException if a mandatory argument is {@code null}.
     */
    private static @NotNull String formatUpdateRecord(
        final @NotNull String kind,
        final @NotNull UUID updateId,
        final long timestampMillis
    ) {
        final var ans = kind + "\t" + updateId + "\t" + timestampMillis + "\n";

        return ans;
    }

    /**
     Creates the exception for an invalid Agent storage update interval marker.

     @param fs Agent conversation storage directory.
     @param reason validation failure reason.
     @return exception to throw.
     @throws IllegalArgumentException if a mandatory argument is {@code null}.
     */
    private static @NotNull AgentIOException invalidUpdateMarker(
        final @NotNull AgentFileSystem fs,
        final @NotNull String reason
    ) {
        return new AgentIOException("Invalid Agent storage update marker '" + fs.resolvePath(updatedMarker) + "': " + reason);
    }

    /**
     Creates an invalid Agent storage update interval marker exception from a cause.

     @param fs Agent conversation storage directory.
     @param reason validation failure reason.
     @param cause original failure.
     @return exception to throw.
     @throws IllegalArgumentException if {@code fs}, {@code reason}, or {@code cause} is {@code null}.
     */
    private static @NotNull AgentIOException invalidUpdateMarkerCause(
        final @NotNull AgentFileSystem fs,
        final @NotNull String reason,
        final @NotNull Throwable cause
    ) {
        return new AgentIOException("Invalid Agent storage update marker '" + fs.resolvePath(updatedMarker) + "': " + reason, cause);
    }

    /**
     Formats deletion-failure details for an existing conversation storage directory.

     @param conversationPath Agent conversation storage path.
     @param failure deletion failure.
     @return deletion-failure details.
     @throws IllegalArgumentException if argument is {@code null}.
     */
    private static @NotNull String describeDeleteFailure(
        final @NotNull Path conversationPath,
        final @NotNull Throwable failure
    ) {
        return formatWithStackTrace(
            "Failed to delete Agent conversation storage" +
                " (conversationPath='" + conversationPath + "')",
            failure
        );
    }

    /**
     Formats a message with a stack trace.

     @param message diagnostic message.
     @param failure thrown exception.
     @return formatted diagnostics.
     @throws IllegalArgumentException if an argument is {@code null}.
     */
    private static @NotNull String formatWithStackTrace(
        final @NotNull String message,
        final @NotNull Throwable failure
    ) {
        final var text = new StringWriter();
        text.append(message).append("\n\n");
        failure.printStackTrace(new PrintWriter(text));
        final var ans = text.toString();

        return ans;
    }

    /**
     Records deletion-failure details for an existing conversation storage directory
     and removes the pending-deletion marker.

     @param fs Agent conversation storage directory.
     @param failureDetails deletion failure details.
     @throws IOException if the marker cannot be updated.
     @throws IllegalArgumentException if argument is {@code null}.
     */
    private static void writeDeleteFailure(
        final @NotNull AgentFileSystem fs,
        final @NotNull String failureDetails
    ) throws IOException {
        if (fs.exists(failedDeleteMarker) && !fs.isRegularFile(failedDeleteMarker))
            throw new AgentIOException("Invalid Agent deletion failure marker: " + fs.resolvePath(failedDeleteMarker));

        fs.replaceText(failedDeleteMarker, failureDetails, StandardCharsets.UTF_8);
        fs.delete(pendingDeleteMarker);
    }

    /**
     Reads a marker file modification time from an existing Agent conversation storage directory.

     @param fs Agent conversation storage directory.
     @param marker marker file to read.
     @return marker file modification time, in milliseconds.
     @throws IOException if marker is missing, invalid or cannot be read.
     @throws IllegalArgumentException if argument is {@code null}.
     */
    private static long markerModifiedMillis(
        final @NotNull AgentFileSystem fs,
        final @NotNull RelativePath marker
    ) throws IOException {
        final BasicFileAttributes attributes;

        try {
            attributes = fs.readAttributes(marker);
        } catch (final NoSuchFileException exception) {
            throw new AgentIOException("Missing required Agent storage marker: " + fs.resolvePath(marker), exception);
        }

        if (!attributes.isRegularFile())
            throw new AgentIOException("Invalid Agent storage marker: " + fs.resolvePath(marker));

        return attributes.lastModifiedTime().toMillis();
    }

    /**
     Creates an empty marker file when it does not exist yet.

     @param fs Agent conversation storage directory.
     @param marker marker file that should exist.
     @throws IOException if marker creation fails.
     @throws IllegalArgumentException if argument is {@code null}.
     */
    private static void createMarkerIfAbsent(
        final @NotNull AgentFileSystem fs,
        final @NotNull RelativePath marker
    ) throws IOException {
        if (!fs.exists(marker)) {
            fs.writeBytes(marker, new byte[0], StandardOpenOption.CREATE_NEW);
            fs.setLastModified(marker, FileTime.fromMillis(System.currentTimeMillis()));
        }
    }

    /**
     Returns whether marker points to the Agent lock file.

     @param marker direct child relative to the Agent conversation storage directory.
     @return {@code true} when marker is a lock file.
     @throws IllegalArgumentException if marker is {@code null}.
     */
    private static boolean isLockMarker(
        final @NotNull RelativePath marker
    ) {
        return marker.equals(lockMarker);
    }

    /**
     Returns whether marker points to pending deletion state.

     @param marker direct child relative to the Agent conversation storage directory.
     @return {@code true} when marker denotes pending deletion state.
     @throws IllegalArgumentException if marker is {@code null}.
     */
    private static boolean isPendingDeleteMarker(
        final @NotNull RelativePath marker
    ) {
        return marker.equals(pendingDeleteMarker);
    }

    /**
     Returns whether marker points to deletion-failure state.

     @param marker direct child relative to the Agent conversation storage directory.
     @return {@code true} when marker denotes deletion-failure state.
     @throws IllegalArgumentException if marker is {@code null}.
     */
    private static boolean isFailedDeleteMarker(
        final @NotNull RelativePath marker
    ) {
        return marker.equals(failedDeleteMarker);
    }

    /**
     Returns whether marker points to an Agent storage metadata file.

     @param marker direct child relative to the Agent conversation storage directory.
     @return {@code true} when the marker is Agent storage metadata.
     @throws IllegalArgumentException if marker is {@code null}.
     */
    static boolean isMetadataMarker(
        final @NotNull RelativePath marker
    ) {
        return marker.equals(createdMarker) || marker.equals(updatedMarker) || marker.equals(versionMarker);
    }

    /**
     Returns whether a directory marked for pending deletion contains only known Agent storage marker files.

     @param fs Agent conversation storage directory.
     @return {@code true} when all entries are known Agent storage files.
     @throws IOException if Agent storage files cannot be listed.
     @throws IllegalArgumentException if argument is {@code null}.
     */
    private static boolean hasOnlyKnownEntries(
        final @NotNull AgentFileSystem fs
    ) throws IOException {
        if (!fs.isRegularFile(pendingDeleteMarker))
            return false;

        for (final var file : fs.list(storageDirectory)) {
            if (fs.isRegularFile(file)) {
                if (isLockMarker(file) ||
                    isPendingDeleteMarker(file) ||
                    isFailedDeleteMarker(file) ||
                    isMetadataMarker(file)) {
                    continue;
                }
            }

            return false;
        }

        return true;
    }

    /**
     Describes the Agent conversation storage directory and its expected marker files.

     @param path path being described.
     @return Agent conversation storage diagnostics.
     @throws IllegalArgumentException if argument is {@code null}.
     */
    private static @NotNull String describeState(
        final @NotNull Path path
    ) {
        final var ans = "{path='" + path + "'" +
            ", state=" + describePathState(path) +
            ", createdMarker=" + describePathState(path.resolve("_CREATED")) +
            ", updatedMarker=" + describePathState(path.resolve("_UPDATED")) +
            ", pendingDeleteMarker=" + describePathState(path.resolve("_DELETE_PENDING")) +
            ", failedDeleteMarker=" + describePathState(path.resolve("_DELETE_FAILED")) +
            ", versionMarker=" + describePathState(path.resolve("_VERSION")) +
            ", lockFile=" + describePathState(path.resolve("_LOCK")) +
            ", agentHome=" + describePathState(path.resolve("agent-home")) +
            ", worktree=" + describePathState(path.resolve("worktree")) +
            ", children=" + listChildren(path) +
            "}";

        return ans;
    }

    /**
     Describes the local file state of a path.

     @param path path being described.
     @return file state description.
     @throws IllegalArgumentException if argument is {@code null}.
     */
    private static @NotNull String describePathState(
        final @NotNull Path path
    ) {
        final String ans;

        try {
            final var attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);

            final var type =
                attributes.isDirectory() ? "dir" :
                    attributes.isRegularFile() ? "file" :
                        attributes.isSymbolicLink() ? "symlink" :
                            "other";

            ans = type + "[lastModified=" + attributes.lastModifiedTime().toMillis() + "]";
        } catch (final NoSuchFileException e) {
            return "missing";
        } catch (final IOException e) {
            final var answer = "<error:" + e.getMessage() + ">";

            return answer;
        }

        return ans;
    }

    /**
     Describes deletion bounds without exposing the complete interval list.

     @param limits deletion bounds.
     @return bounded deletion-bound diagnostics.
     @throws IllegalArgumentException if argument is {@code null}.
     */
    private static @NotNull String describeDeletionBounds(
        final @NotNull DeletionBounds limits
    ) {
        final var ans = "{rootPath='" + limits.rootPath() + "'" +
            ", minimumAllowedMillis=" + limits.minimumAllowedMillis() +
            ", updateIntervals=" + limits.updateIntervals().stream().limit(10L).toList() +
            ", updateIntervalCount=" + limits.updateIntervals().size() +
            ", maximumDeletionMillis=" + limits.maximumDeletionMillis() +
            "}";

        return ans;
    }

    /**
     Lists a bounded set of child names from an existing directory.

     @param path directory to list.
     @return bounded sorted child names, or an inline error description.
     @throws IllegalArgumentException if argument is {@code null}.
     */
    private static @NotNull String listChildren(
        final @NotNull Path path
    ) {
        if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
            return "n/a";

        try (final var children = Files.list(path)) {
            final var ans = children
                .map(it -> Check.notNull(it.getFileName()).toString())
                .sorted()
                .limit(10)
                .toList()
                .toString();

            return ans;
        } catch (final IOException e) {
            final var answer = "<error:" + e.getMessage() + ">";

            return answer;
        }
    }
}
