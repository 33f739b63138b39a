/*
 * Runs a native notifier executable as a child process and exchanges lines with it; watch roots
 * are sent as ROOTS, one root per line, then #. When the process starts, the constructor also
 * starts an FsNotifierReader for this monitor. processEvent turns a flag word and a path into
 * FileEvent entries, queued under watchLock for the watch roots they touch. waitForPendingChanges
 * waits until entries exist, matches them against lock files that addTrigger creates and deletes
 * in a private temp directory, and returns the events with the triggers they fired. Reads and
 * clears of the process, reader and writer fields go through processStateLock.
 */
package norterex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class OsxFileMonitor implements FileMonitor {
    static final Logger LOG = LoggerFactory.getLogger("sc.file.monitor.worker.osx");
    /**
     * Private directory for lock files; the constructor adds it as the first watch root so that
     * changes made there are reported.
     */
    private final Path tempDir;

    @Nullable
    public static FileMonitor create(@Nullable Path resources) {
        try {
            OsxFileMonitor monitor = new OsxFileMonitor(resources);
            return monitor.process != null ? monitor : null;
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Guards roots and pendingEvents; waitForPendingChanges waits on it and addPath notifies it.
     */
    private final Object watchLock = new Object();
    final Object monitorLock = new Object();
    /**
     * Stream reads and writes run on local copies outside this lock, so a blocking readLine does
     * not hold up threads checking process state.
     */
    final Object processStateLock = new Object();
    /**
     * Maps a lock file path (or, while registerLock runs, its directory) to the LockTrigger
     * waiting on it; the map is also used as its own lock.
     */
    private final Map pendingLocks = new HashMap();
    private final Path notifierPath;
    /**
     * Lower-cased, normalized absolute path strings; setRoots replaces the list as a whole instead
     * of editing it.
     */
    private List roots;
    /**
     * Filled by addPath and drained by waitForPendingChanges; null before the first event and
     * after clearPendingEvents.
     */
    private List pendingEvents;
    Process process;
    private BufferedReader reader;
    private BufferedWriter writer;
    private int launchAttempts;
    boolean stopped;

    private OsxFileMonitor(@Nullable Path resources) throws IOException {
        this.roots = new ArrayList();
        // An explicit fileMonitor.exe setting wins; otherwise an installed build uses the
        // executable under resources, and any other case uses a path resolved beside the directory
        // two levels above this class's code location.
        String agentPath = Settings.getProperty("fileMonitor.exe", (String)null);
        if (agentPath != null) {
            this.notifierPath = Paths.get(agentPath);
        } else if (resources != null && BootFlags.isInstalled()) {
            this.notifierPath = resources.resolve("Contents/MacOS/fsNotifier");
        } else {
            this.notifierPath = FilePaths.resolveSiblingPath(ClassLocator.getLocation(this.getClass()).getParent().getParent(), "src/base/components/file/lib/fsNotifier");
        }

        // createTempFile only reserves a unique name; the file is deleted and a directory is made
        // in its place.
        this.tempDir = CanonicalPaths.toCanonicalPath(Files.createTempFile("com.miratra.sc.filemonitor", (String)null));
        Files.deleteIfExists(this.tempDir);
        Files.createDirectories(this.tempDir);
        this.startProcess();
        if (this.process != null) {
            LOG.info("Native file watcher is operational.");
            new FsNotifierReader(this).start();
            // Takes monitorLock like dispose, so the two cannot stop the process at the same time.
            Tasks.addShutdownHook("File monitor macOS", () -> {
                synchronized (this.monitorLock) {
                    this.stopped = true;
                    this.stopProcess();
                }
            });
        } else {
            LOG.info("Native file watcher failed to start up.");
        }

        // Runs after startProcess so setRoots can send the root; with no live process the root is
        // only recorded.
        this.addWatch(this.tempDir, this.tempDir);
    }

    @Override
    public boolean addWatch(@NotNull Path path, @Nullable Path canonical) {
        if (path == null) {
            throwNullError(0);
        }

        LOG.info("Adding watch for '" + path + "', canonical: '" + CanonicalPaths.toCanonicalString(path, LOG) + "'");
        String absolute = toCanonicalKey(FilePaths.getAbsolutePathString(path));
        synchronized (this.watchLock) {
            List toMonitor = new ArrayList();
            if (this.roots != null) {
                toMonitor.addAll(this.roots);
            }

            // Remove then add keeps one copy and moves it to the end, e.g. roots [a, b] plus a
            // gives [b, a], which setRoots resends because the order changed.
            toMonitor.remove(absolute);
            toMonitor.add(absolute);
            this.setRoots(toMonitor);
            return true;
        }
    }

    @Override
    public void removeWatch(Path path) {
        LOG.info("Removing watch for '" + path + "', canonical: '" + CanonicalPaths.toCanonicalString(path, LOG) + "'");
        String absolute = toCanonicalKey(FilePaths.getAbsolutePathString(path));
        synchronized (this.watchLock) {
            List toUnmonitor = new ArrayList();
            if (this.roots != null) {
                toUnmonitor.addAll(this.roots);
            }

            toUnmonitor.remove(absolute);
            this.setRoots(toUnmonitor);
        }
    }

    @Override
    public boolean addTrigger(@NotNull MonitorTarget target) throws IOException {
        if (target == null) {
            throwNullError(1);
        }

        this.registerLock(target);
        return true;
    }

    @Override
    @Nullable
    public ChangeBatch waitForPendingChanges() {
        // Null only when no process is running on entry; after that, the method blocks until at
        // least one event is queued.
        synchronized (this.processStateLock) {
            if (this.process == null) {
                return null;
            }
        }

        Set locks = new HashSet();

        while (true) {
            synchronized (this.watchLock) {
                if (this.pendingEvents == null || this.pendingEvents.isEmpty()) {
                    Sleeper.waitOn(this.watchLock);
                } else {
                    Iterator pendingEvent = this.pendingEvents.iterator();

                    while (pendingEvent.hasNext()) {
                        FileEvent event = (FileEvent) pendingEvent.next();
                        synchronized (this.pendingLocks) {
                            LOG.debug("Checking " + this.pendingLocks.keySet().size() + " lock files.");
                            // A copy of the key set is iterated because matched locks are removed
                            // from the map inside the loop.
                            Iterator lockIter = (new HashSet(this.pendingLocks.keySet())).iterator();

                            while (lockIter.hasNext()) {
                                Path lockPath = (Path) lockIter.next();
                                if (WatchMatcher.matches(event, lockPath)) {
                                    LOG.debug(event + " spans " + lockPath);
                                    LockTrigger lock = (LockTrigger) this.pendingLocks.remove(lockPath);
                                    lock.setSequenceNumber(event.getSequence());
                                    locks.add(lock);
                                } else {
                                    // Falls back to the lock file's directory: a CHILDREN event
                                    // for tempDir misses tempDir/d/lock, since neither that file
                                    // nor d equals tempDir, but matches d, whose parent is
                                    // tempDir.
                                    Path lockParent = lockPath.getParent();
                                    if (WatchMatcher.matches(event, lockParent)) {
                                        LOG.warn(event + " just spans " + lockParent + "; still considering as touched.");
                                        LockTrigger lock = (LockTrigger) this.pendingLocks.remove(lockPath);
                                        lock.setSequenceNumber(event.getSequence());
                                        locks.add(lock);
                                    }
                                }
                            }
                        }
                    }

                    // Copied before clearing, since addPath keeps appending to pendingEvents after
                    // this returns.
                    List events = new ArrayList(this.pendingEvents);
                    this.pendingEvents.clear();
                    return new ChangeBatch(events, locks);
                }
            }

            Thread.yield();
        }
    }

    @Override
    public int getPendingTriggerCount() {
        synchronized (this.pendingLocks) {
            return this.pendingLocks.size();
        }
    }

    @Override
    public void dispose() {
        synchronized (this.monitorLock) {
            this.stopped = true;
            // stopped is set first so that startProcess cannot relaunch once the process is
            // stopped.
            this.stopProcess();
            FilePaths.deleteFile(this.tempDir);
        }
    }

    @Override
    public void logWatches() {
        LOG.info("OSX monitor - no debug information available");
    }

    private void setRoots(@NotNull List newRoots) {
        if (newRoots == null) {
            throwNullError(2);
        }

        List oldRoots = this.roots;
        try {
            // Compared in order, so a reordered list counts as a change and is resent.
            if (this.roots.equals(newRoots)) {
                return;
            }

            this.roots = newRoots;
            if (this.isProcessAlive()) {
                // Protocol: ROOTS, one line per root, then # to end the list.
                this.sendCommand("ROOTS");
                LOG.info("watch roots: " + newRoots);
                Iterator rootIter = newRoots.iterator();

                while (rootIter.hasNext()) {
                    String root = (String) rootIter.next();
                    this.sendCommand(root);
                }

                this.sendCommand("#");
            }
        } catch (IOException e) {
            this.roots = oldRoots;
            LOG.error(e);
        }
    }

    // exitValue() throws while the process is still running.
    private boolean isProcessAlive() {
        try {
            synchronized (this.processStateLock) {
                if (this.process == null) {
                    return false;
                }

                this.process.exitValue();
            }

            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }

    final void startProcess() throws IOException {
        if (!this.stopped) {
            // The check runs before the increment, so 11 launches succeed and the 12th call
            // throws.
            if (this.launchAttempts > 10) {
                throw new IOException("Can\'t launch process anymore");
            }

            // Without an installation, a missing executable leaves process null, which create
            // reports as a failure.
            if (!BootFlags.isInstalled() && !Files.isRegularFile(this.notifierPath)) {
                return;
            }

            ++this.launchAttempts;
            this.stopProcess();
            this.process = Runtime.getRuntime().exec(new String[]{FilePaths.getAbsolutePathString(this.notifierPath)});
            this.reader = new BufferedReader(new InputStreamReader(this.process.getInputStream()));
            this.writer = new BufferedWriter(new OutputStreamWriter(this.process.getOutputStream()));
        }
    }

    final void stopProcess() {
        synchronized (this.processStateLock) {
            if (this.process == null) {
                return;
            }
        }

        // EXIT and closing the streams only happen while the process runs; the fields are cleared
        // either way.
        if (this.isProcessAlive()) {
            try {
                this.sendCommand("EXIT");
            } catch (IOException e) {
            }

            CanonicalPaths.closeQuietly(this.writer);
            CanonicalPaths.closeQuietly(this.reader);
        }

        synchronized (this.processStateLock) {
            this.process = null;
            this.reader = null;
            this.writer = null;
        }
    }

    private void sendCommand(String command) throws IOException {
        BufferedWriter localWriter;
        synchronized (this.processStateLock) {
            localWriter = this.writer;
            if (localWriter == null) {
                return;
            }
        }

        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("to fsnotifier: " + command);
            }

            localWriter.write(command);
            localWriter.newLine();
            localWriter.flush();
        } catch (IOException e) {
            // The write error is swallowed and the fields cleared if the process has exited or is
            // null; if it still runs, the error is rethrown.
            synchronized (this.processStateLock) {
                try {
                    if (this.process != null) {
                        this.process.exitValue();
                    }
                } catch (IllegalThreadStateException stillRunning) {
                    throw e;
                }

                this.process = null;
                this.writer = null;
                this.reader = null;
            }
        }

    }

    @Nullable
    final String readResponse() throws IOException {
        BufferedReader localReader;
        synchronized (this.processStateLock) {
            localReader = this.reader;
            // Null when no reader exists; readLine also returns null at end of stream, so callers
            // see both cases as null.
            if (localReader == null) {
                return null;
            }
        }

        String response = localReader.readLine();
        if (LOG.isDebugEnabled()) {
            LOG.trace("fsnotifier says: " + response);
        }

        return response;
    }

    void processEvent(int flags, String path) {
        // Flags are checked in order: a low byte above 4 drops the event after a warning; bit 2 or
        // 4 marks overflow; bit 1, or bit 131072 together with 256, 512 or 2048, marks recursive.
        // E.g. 0x20100 is accepted and recursive, 3 is an overflow, and 5 is dropped.
        if (hasUnexpectedFlags(flags)) {
            LOG.warn(path + " has been reported with unexpected low-level flags (" + Integer.toHexString(flags) + ") -- resetting file monitor");
        } else {
            boolean overflow = isOverflow(flags);
            if (overflow) {
                LOG.warn("Buffer overflow (" + Integer.toHexString(flags) + ")");
            }

            boolean recursive = isRecursive(flags);
            if (LOG.isDebugEnabled()) {
                LOG.debug("processing fsnotifier event " + path + ": " + Integer.toHexString(flags) + (recursive ? ", recursive" : "") + (overflow ? ", overflow" : "") + (isOverflow(flags) ? ", resetRequired" : ""));
            }

            synchronized (this.watchLock) {
                if (overflow) {
                    // On overflow the file-system root is reported recursively in place of the
                    // path, so addPath queues a recursive event for each root lying under it.
                    this.addPath(File.separator, WatchScope.RECURSIVE);
                } else {
                    this.addPath(path, recursive ? WatchScope.RECURSIVE : WatchScope.CHILDREN);
                }

            }
        }
    }

    /**
     * Matching is by string prefix on lower-cased keys: the path is queued once for each root that
     * prefixes it, and for a recursive report each root under the path is queued on its own, built
     * from the stored key. E.g. with root /users/x/proj, CHILDREN /Users/x/proj/src queues that
     * path and RECURSIVE /Users queues /users/x/proj.
     */
    private void addPath(String path, WatchScope kind) {
        if (LOG.isTraceEnabled()) {
            LOG.debug("addPath " + path + "(" + kind + "), roots=" + this.roots);
        }

        // Created under watchLock: the only caller, processEvent, already holds it, and the block
        // below re-enters the same lock.
        if (this.pendingEvents == null) {
            this.pendingEvents = new ArrayList();
        }

        String normalizedPath = PathNormalizer.normalize(path);
        String pathKey = toCanonicalKey(normalizedPath);

        Path nativePath;
        try {
            nativePath = Paths.get(normalizedPath);
        } catch (InvalidPathException e) {
            LOG.error(e.getMessage());
            return;
        }

        synchronized (this.watchLock) {
            Iterator rootIter = this.roots.iterator();

            while (rootIter.hasNext()) {
                String root = (String) rootIter.next();
                if (pathKey.startsWith(root)) {
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("addPath2 " + normalizedPath + "(" + kind + ") for " + root);
                    }

                    this.pendingEvents.add(new FileEvent(nativePath, kind));
                }

                if (kind == WatchScope.RECURSIVE && root.startsWith(pathKey)) {
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("addPath2 " + root + "!(" + WatchScope.RECURSIVE + ") for " + root);
                    }

                    this.pendingEvents.add(new FileEvent(Paths.get(root), WatchScope.RECURSIVE));
                }
            }

            this.watchLock.notify();
        }
    }

    final void clearPendingEvents() {
        synchronized (this.watchLock) {
            // addPath recreates the list on the next event, and waitForPendingChanges treats null
            // as empty.
            this.pendingEvents = null;
        }
    }

    /**
     * Acquires the target, then holds pendingLocks throughout so waitForPendingChanges cannot
     * match against a half-built entry. It reserves a unique name in tempDir, turns it into a
     * directory, creates a lock file inside, re-keys the trigger to that file, and deletes both
     * file and directory. These changes inside the watched tempDir produce the events that later
     * match the lock file path.
     */
    private void registerLock(MonitorTarget target) throws IOException {
        LockTrigger lock = LockTrigger.create(target);
        synchronized (this.pendingLocks) {
            Path lockDir = Files.createTempFile(this.tempDir, ProductInfo.getAppName() + "-trigger", (String) null);
            LOG.debug("Preparing lock-directory " + lockDir);
            LOG.debug("Registering " + target + " for " + lockDir);
            this.pendingLocks.put(lockDir, lock);
            // The reserved name is a regular file; it must be deleted before a directory can take
            // its place.
            if (!FilePaths.deleteFile(lockDir)) {
                LOG.error("Could not delete for preparation " + lockDir);
                // If the placeholder cannot be deleted, no trigger stays registered for it.
                this.pendingLocks.remove(lockDir);
            } else {
                try {
                    Files.createDirectory(lockDir);
                } catch (IOException e) {
                    LOG.warn("Could not create " + lockDir, e);
                    return;
                }

                Path locFile = Files.createTempFile(lockDir, "lock", (String) null);
                LOG.debug("Touching lock-file " + locFile);
                if (!Files.isRegularFile(locFile)) {
                    LOG.warn("Could not create " + locFile);
                    if (!FilePaths.deleteFile(lockDir)) {
                        LOG.error("Could not delete " + lockDir);
                    }

                    return;
                }

                LOG.debug("Registering " + target + " for " + locFile + ", removing for " + lockDir);
                // Re-keyed to the file, which is the path waitForPendingChanges tries first.
                this.pendingLocks.remove(lockDir);
                this.pendingLocks.put(locFile, lock);
                if (!FilePaths.deleteFile(locFile)) {
                    LOG.error("Could not delete " + locFile);
                }

                if (!FilePaths.deleteFile(lockDir)) {
                    LOG.error("Could not delete " + lockDir);
                }
            }

        }
    }

    private static boolean hasUnexpectedFlags(int flags) {
        return (flags & 255) > 4;
    }

    private static boolean isOverflow(int flags) {
        return hasFlag(flags, 2) || hasFlag(flags, 4);
    }

    private static boolean isRecursive(int flags) {
        if (hasFlag(flags, 1)) {
            return true;
        } else if (!hasFlag(flags, 131072)) {
            return false;
        } else {
            return hasFlag(flags, 256) || hasFlag(flags, 512) || hasFlag(flags, 2048);
        }
    }

    private static boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }

    private static String toCanonicalKey(String text) {
        // Used for roots and event paths alike, so the prefix checks in addPath compare
        // case-insensitively.
        return CanonicalPaths.normalize(text.toLowerCase());
    }

    private static void throwNullError(int index) {
        String message = String.format("Argument %s for @NotNull parameter must not be null", "0");
        throw new IllegalArgumentException(message);
    }
}
