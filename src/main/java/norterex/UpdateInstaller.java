/*
 * Updates an application directory in place from a prepared local repository. It reads the control
 * file chosen by the update index, checks that every needed repository file exists, and scans the
 * current installation against its checksums file. The scan sorts files into those to carry over,
 * those safe to drop and those to keep in a backup. A new installation is built in a sibling
 * directory, given a fresh checksums file and verified. The current directory is then renamed to a
 * timestamped backup before the new one takes its place, and the backup is stripped down to what
 * changed locally. Progress is divided as scan 1–30, build 30–60, verify 60–90 and cleanup 90–100.
 */
package norterex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs one update as an UpdateJob; all the work happens on the calling thread in run, and failures
 * are reported through the ProgressReporter rather than thrown.
 */
final class UpdateInstaller implements UpdateJob {
  /**
   * Shared logger used by every step below; it is package-visible rather than private.
   */
  static final Logger log = LoggerFactory.getLogger("norterex.updater");

  /**
   * Gives a twelve-digit stamp from year down to minute, used as the backup directory suffix, so
   * two updates in the same minute would pick the same name.
   */
  private static final DateFormat backupTimestampFormat = new SimpleDateFormat("yyyyMMddHHmm");
  /**
   * Read once when the class loads; relaunch after the update only happens on Windows and only
   * when the setting is true.
   */
  private static final boolean restartApplication = Platform.isWindows() && Settings.getBoolean("updater.restartApplication", false);

  private final Path appPath;
  /**
   * Selects which control file inside the data file is read, and is written to the 'current' file
   * after a successful swap.
   */
  private final int updateIndex;
  /**
   * Only shown to the user in error texts as the place to look for details.
   */
  private final Path logPath;
  /**
   * Its lock path is skipped while scanning, and it is acquired before the directory swap.
   */
  private final InstallationLock installationLock;
  /**
   * Scratch area for extracted archive copies, the working directory of the extract processes, and
   * the target of UpdateLog events.
   */
  private final Path updaterDir;
  private final ProgressReporter progressReporter;
  /**
   * Runs the stream pumpers that drain the output of extract processes.
   */
  private final Executor executor;
  /**
   * When false, the scan treats every listed file as unchanged and verification checks only that
   * files exist.
   */
  private final boolean verifyChecksums;

  public UpdateInstaller(@NotNull Path appPath, int updateIndex, @NotNull InstallationLock installationLock, @NotNull Path logPath, @NotNull Path updaterDir,
                         @NotNull ProgressReporter progressReporter, @NotNull Executor executor, boolean verifyChecksums) {
    this.appPath = appPath;
    this.updateIndex = updateIndex;
    this.installationLock = installationLock;
    this.updaterDir = updaterDir;
    this.progressReporter = progressReporter;
    this.executor = executor;
    this.logPath = logPath;
    this.verifyChecksums = verifyChecksums;
  }

  /**
   * Cancellation is logged at info level and any other throwable is logged and written as an
   * internal error, so the caller never sees an exception. Cleanup.runAll is called after both
   * normal completion and failure, and the result is always null.
   */
  @SuppressWarnings("JSR305")
  @Nullable
  @Override
  public EdtTask run(@NotNull Action3 progress, @NotNull CancelToken cancel) {
    try {
      performUpdate(progress, cancel);
    } catch (CancellationException2 e) {
      log.info("Updating cancelled.");
    } catch (Throwable e) {
      // any other failure within the updater is only logged
      log.error(e.getMessage(), e);
      UpdateLog.logEvent("internal error: " + Arrays.toString(e.getStackTrace()), updaterDir, e);
    }
    Cleanup.runAll();
    return null;
  }

  /**
   * @noinspection FeatureEnvy, ImplicitToStringCall, ObjectAllocationInLoop, ObjectEquality
   */
  private void performUpdate(@NotNull Action3 progress, @NotNull CancelToken cancel) throws CancellationException2 {
    // Control entries that will actually be built; members of skipped archives are left out.
    final List<ControlEntry> entries = new ArrayList<>();
    // Every archive entry seen so far, used to find which archive a member entry belongs to.
    final Set<RelativePath> archivesAffectedByBackup = new HashSet<>();
    // Archives that are not built because they are absent from the current installation or their
    // path cannot be resolved.
    final Set<RelativePath> alreadyRemovedArchives = new HashSet<>();
    final String installationDigestAlgorithm;
    final DigestAlgorithm algorithm;
    final Path repoDir;
    final ControlFile controlFile;
    final Path dataFile;

    log.info("Starting update.");

    progressReporter.updateStarted();

    if (!Files.isDirectory(updaterDir)) {
      log.error("Updater directory '" + updaterDir + "' does not exist.");
      UpdateLog.logEvent("updater directory does not exist", updaterDir, null);
      // Returns without touching the installation, since nothing has been read yet.
      progressReporter.showError("The updater-directory couldn't be prepared.",
                           "Please download a fresh " + ProductInfo.getAppVersion() + " bundle from the website.");
      return;
    }

    try {
      dataFile = Bootloader.dataFile(ProductInfo.getAppName(), ProductInfo.getContactEmail(), UpdateSession.getSessionId());
      // The control file to use is picked by updateIndex within the data file of this session.
      try (InputStream in = Files.newInputStream(Bootloader.controlFile(dataFile, updateIndex))) {
        controlFile = ControlFile.read(in);
      }
      algorithm = controlFile.getDigestAlgorithm();

      // Kept only for the log line below; the scan works out each file's own algorithm from its
      // checksum length.
      installationDigestAlgorithm = algorithm.getName();

      log.info("Digest algorithm: " + installationDigestAlgorithm);

      repoDir = Bootloader.repoDir(ProductInfo.getAppName(), ProductInfo.getContactEmail());

      Files.createDirectories(updaterDir);
    } catch (IOException e) {
      // client updater not existing or not readable
      log.error(e.getMessage(), e);
      UpdateLog.logEvent("local update cache damaged", updaterDir, e);
      progressReporter.showError("Local update cache damaged.",
                           "Please download a fresh " + ProductInfo.getAppVersion() + " bundle from the website.");
      return;
    }

    // Entries are handled in control-file order, so an archive must be listed before its members;
    // otherwise the parent walk below cannot find it and the update stops as a damaged cache.
    for (ControlEntry entry : controlFile.getEntries()) {
      EntryType type = entry.getType();
      if (type == EntryType.ARCHIVE) {
        RelativePath path = entry.getEntry();
        archivesAffectedByBackup.add(path);
        try {
          // Only on Windows is an archive skipped when its directory is missing from the current
          // installation; on other platforms every archive is rebuilt.
          if (Platform.isWindows() && !Files.isDirectory(RelativePath.resolveIn(appPath, path))) {
            // skip archives which are not present in the current installation
            alreadyRemovedArchives.add(path);
            continue;
          }
        } catch (java.nio.file.InvalidPathException e) {
          // current installation unreadable
          log.error(e.getMessage(), e);
          alreadyRemovedArchives.add(path);
          continue;
        }
      } else if (type == EntryType.ARCHIVE_EXECUTABLE || type == EntryType.ARCHIVE_FILE || type == EntryType.ARCHIVE_LINK) {
        // entries belonging to a skipped archive are skipped as well
        RelativePath parent;
        boolean affected = false;
        // Climbs from the entry itself towards the root and stops at the nearest known archive.
        // For a member at lib/x/bin/tool under archive lib/x, it checks lib/x/bin/tool, lib/x/bin,
        // then lib/x and breaks; the member is skipped if any path checked, including that
        // archive, was marked removed.
        for (parent = entry.getEntry(); !parent.isRoot(); parent = parent.getParent()) {
          if (alreadyRemovedArchives.contains(parent)) {
            affected = true;
          }
          if (archivesAffectedByBackup.contains(parent)) {
            break;
          }
        }
        // Reaching the root means no enclosing archive was registered, which is treated as a
        // corrupt control file.
        if (parent.isRoot()) {
          log.error("No archive found for " + entry.getEntry() + "'.");
          UpdateLog.logEvent("no archive found for " + entry.getEntry(), updaterDir, null);
          progressReporter.showError("Local update cache damaged.",
                               "Please download a fresh " + ProductInfo.getAppVersion() + " bundle from the website.");
          return;
        } else if (affected) {
          continue;
        }
      }
      // Added before the repository check, so the list grows even for the entry that then aborts
      // the update; the abort discards it anyway.
      entries.add(entry);

      String name = entry.getRepositoryName();
      // Archive members carry no repository name because they come out of their archive's
      // extraction.
      if (name == null) {
        continue;
      }
      Path repoFile = repoDir.resolve(name);
      if (!Files.isRegularFile(repoFile)) {
        log.error(repoFile + " does not exist.");
        UpdateLog.logEvent("repo file does not exist: " + FilePaths.getFileNameString(repoFile), updaterDir, null);
        progressReporter.showError("Local update cache damaged.",
                             "Please download a fresh " + ProductInfo.getAppVersion() + " bundle from the website.");
        return;
      }
    }

    String appFileName = FilePaths.getFileNameString(appPath);

    Path newPath;
    // A bundle like Foo.app becomes Foo.new.app by cutting the four characters of ".app"; any
    // other name, like Foo, becomes Foo.new.
    if (appFileName.endsWith(".app")) {
      newPath = appPath.resolveSibling(appFileName.substring(0, appFileName.length() - 4) + ".new.app");
    } else {
      newPath = appPath.resolveSibling(appFileName + ".new");
    }
    // The condition is checked again after each prompt, so the update goes on only once the path
    // is gone.
    while (FilePaths.pathExistsNoFollow(newPath)) {
      // keep asking until the temporary directory has been moved away
      UpdateLog.logEvent("temporary directory already exists", updaterDir, null);
      progressReporter.askRetry("Temporary directory '" + NameUtils.pathToLabel(newPath) + " already exists.",
                                   "Please move it out of the way.");
    }

    // The backup sits next to the installation, for example Foo.app~backup followed by the
    // twelve-digit stamp; it receives the whole current installation during activation.
    Path oldPath = appPath.resolveSibling(appFileName + "~backup" + backupTimestampFormat.format(new Date()));
    if (FilePaths.pathExistsNoFollow(oldPath)) {
      UpdateLog.logEvent("temporary directory already exists (2)", updaterDir, null);
      progressReporter.askRetry("Temporary directory '" + NameUtils.pathToLabel(oldPath) + " already exists.",
                                   "Please move it out of the way.");
    }

    List<RelativePath> toCopy;
    List<RelativePath> toDelete;
    List<RelativePath> dirsToDelete;

    try {
      // Returns four lists: files to copy from the old installation, files identical to what the
      // update provides, files to keep in the backup, and candidate directories to remove.
      Quadruple<List<RelativePath>, List<RelativePath>, List<RelativePath>, List<RelativePath>> result =
        scanInstallation(appPath, verifyChecksums, installationLock, controlFile, algorithm, ProgressSplitter.split(progress, 1, 30, 100), cancel);
      toCopy = result.first;
      toDelete = result.second;
      List<RelativePath> toPreserve = result.third;
      dirsToDelete = result.fourth;
      cancel.setBusy(false);

      log.info("Files to copy: " + toCopy);
      log.info("Files to preserve: " + toPreserve);
      log.info("Files to delete: " + toDelete);
      log.info("Directories to delete: " + dirsToDelete);
    } catch (IOException e) {
      log.error(e.getMessage(), e);
      UpdateLog.logEvent("current installation broken or inaccessible", updaterDir, e);
      progressReporter.showError("Current installation broken or inaccessible.",
                           "Details:\n\n" + e.getMessage() + "\n\nFor more information check:\n\n" + NameUtils.pathToLabel(logPath) + "\n\nIf the problem persists, please download a fresh bundle of " + ProductInfo.getAppVersion() + " from the website.");
      return;
    }

    progressReporter.buildingStarted();

    try {
      // The checksums file is written into the new tree before verifying, so the next update's
      // scan can read it from the same place.
      buildInstallation(appPath, newPath, updaterDir, entries, repoDir, toCopy, executor, ProgressSplitter.split(progress, 30, 60, 100));
      Path checksumsFile = Bootloader.checksumsFile(newPath);
      writeChecksumsFile(checksumsFile, entries);
      progressReporter.verifyingStarted();
      verifyInstallation(newPath, entries, verifyChecksums, algorithm, ProgressSplitter.split(progress, 60, 90, 100));
    } catch (UpdateException e) {
      log.error(e.getMessage(), e);
      UpdateLog.logEvent(e.getLogMessage(), updaterDir, e);
      progressReporter.showError(e.getMessage(),
                           e.getUserDetails() + "\n\nFor more information check:\n\n" + NameUtils.pathToLabel(logPath));
      return;
    } catch (IOException e) {
      log.error(e.getMessage(), e);
      UpdateLog.logEvent("building new installation failed", updaterDir, e);
      progressReporter.showError("Building new installation failed.",
                           "Make sure, there are no processes which might block the Updater to access " + NameUtils.pathToLabel(newPath) + "\n\nDetails:\n\n" +
                             e.getMessage() + "\n\nFor more information check:\n\n" + NameUtils.pathToLabel(logPath));
      return;
    }

    progressReporter.activatingStarted();

    boolean success = true;

    // Returns once the lock is acquired or after ten failed tries; the swap below goes ahead in
    // both cases.
    waitForLock();

    // The old directory must move first to free appPath for the new one. moveWithRetry returns
    // only after its move succeeded.
    success &= moveWithRetry(appPath, oldPath, progressReporter,
                               "Activating new installation failed.",
                               "Please finish all processes which might lock\n\n" + NameUtils.pathToLabel(appPath) +
                                 "\n\nand thus prevent it to be renamed to\n\n" + NameUtils.pathToLabel(oldPath), updaterDir);

    success &= moveWithRetry(newPath, appPath, progressReporter,
                               "Activating new installation failed.",
                               "Please finish all processes which might lock\n\n" + NameUtils.pathToLabel(newPath) +
                                 "\n\nand thus prevent it to be renamed to\n\n" + NameUtils.pathToLabel(appPath) +
                                 "\n\nNote:\n\n" + NameUtils.pathToLabel(newPath) +
                                 "\n\ncontains the ready prepared new " + ProductInfo.getAppVersion() + " installation which you may manually move to\n\n" +
                                 NameUtils.pathToLabel(appPath) + "\n\nas well.", updaterDir);

    try {
      // Marks the activated directory with the current time; a failure here is only logged.
      Files.setLastModifiedTime(appPath, FileTime.from(Instant.now()));
    } catch (IOException e) {
      log.error("Failed to set file time to " + appPath, e);
    }

    progressReporter.activated();

    progressReporter.cleanupStarted();

    // Runs on the backup, removing files matching the new installation and empty directories. If
    // the backup directory still exists afterwards, it holds local changes, which the second
    // warning reports.
    if (deleteObsoleteFiles(oldPath, toDelete, dirsToDelete, ProgressSplitter.split(progress, 90, 100, 100))) {
      progressReporter.showWarning("Cleaning up old installation failed.",
                           "Certain files could not be removed from\n\n" + NameUtils.pathToLabel(oldPath) +
                             "\n\nNevertheless the new " + ProductInfo.getAppVersion() + " installation is fully functional.");
    } else if (Files.isDirectory(oldPath)) {
      progressReporter.showWarning("Old installation has not been removed due to changes.",
                           "There have been unexpected changes to previously installed files. These changes have been backed up to\n\n" +
                             NameUtils.pathToLabel(oldPath));
    }

    // The 'current' file is only rewritten if it already exists, and an error writing it is only
    // logged.
    if (success) {
      // updating 'current' must not be critical
      Path currentFile = Bootloader.currentLink(dataFile);
      if (Files.exists(currentFile)) {
        log.info("Updating '" + currentFile + "'");
        try {
          Bootloader.writeNumberFile(currentFile, updateIndex);
        } catch (IOException e) {
          log.warn(e.getMessage(), e);
        }
      }
    }

    if (restartApplication) {
      log.info("Restarting application");
      // The returned log file is deleted again if the launch fails, so only the failure event
      // stays.
      Path logFilename = UpdateLog.logEvent("almost done", updaterDir, null);
      try {
        launchApplication(appPath, controlFile);
      } catch (IOException e) {
        log.error(e.getMessage(), e);
        UpdateLog.logEvent("launching application failed", updaterDir, e);
        if (logFilename != null) {
          FilePaths.deleteFile(logFilename);
        }
        progressReporter.showError("Launching " + ProductInfo.getAppVersion() + " failed.",
                             "The installation at\n\n" + NameUtils.pathToLabel(appPath) + "\n\nis ready prepared, however launching " +
                               ProductInfo.getAppVersion() + " failed du to following problem:\n\n" + e.getMessage());
        // Returns before the success marker is written, so a failed relaunch is not recorded as a
        // successful update.
        return;
      }
    }

    progress.setProgress(100, 100);

    try {
      UpdateLog.markSuccess(updaterDir);
    } catch (IOException e) {
      log.error(e.getMessage(), e);
      UpdateLog.logEvent("creating success file failed", updaterDir, e);
    }
    
    if (restartApplication) {
      // Pauses after the relaunch before returning.
      Sleeper.sleep(2);
    }
  }

  private void waitForLock() {
    // Ten attempts with Sleeper.sleep(1) between them; the result of the last attempt is not
    // checked.
    for (int retry=0; retry < 10; retry++) {
      if (installationLock.tryAcquire()) {
        return;
      }
      Sleeper.sleep(1);
    }
  }

  private static Quadruple<List<RelativePath>, List<RelativePath>, List<RelativePath>, List<RelativePath>> scanInstallation(
    @NotNull Path appPath, boolean verifyChecksums, @NotNull InstallationLock installationLock,
    @NotNull ControlFile controlFile, @NotNull DigestAlgorithm algorithm, @NotNull Action3 progress, CancelToken cancel)
    throws IOException, CancellationException2 {
    // On macOS a checksums file directly inside the application directory, with the same file
    // name, is accepted when the usual location has none; elsewhere a missing file is an error.
    Path checksumsFile = Bootloader.checksumsFile(appPath);
    if (!Files.isRegularFile(checksumsFile)) {
      if (!Platform.isMacOS()) {
        throw new IOException("Checksums file '" + NameUtils.pathToLabel(checksumsFile) + "' does not exist.");
      }
      Path checksumsFileAlternative = appPath.resolve(FilePaths.getFileNameString(checksumsFile));
      if (!Files.isRegularFile(checksumsFileAlternative)) {
        throw new IOException("Checksums files '" + NameUtils.pathToLabel(checksumsFile) + "' '" + NameUtils.pathToLabel(checksumsFileAlternative) + "' do not exist.");
      }
      checksumsFile = checksumsFileAlternative;
    }
    // Maps absolute paths under appPath to the expected checksum; each line must be exactly
    // checksum, tab, relative path, or the scan fails.
    Map<Path, String> checksums = new HashMap<>();
    try (BufferedReader reader = FilePaths.newBufferedReader(checksumsFile, false)) {
      String line = reader.readLine();
      while (line != null) {
        List<String> parts = Strings.split(line, "\t", false);
        if (parts.size() != 2) {
          throw new IOException("Checksums file '" + NameUtils.pathToLabel(checksumsFile) + "': invalid line '" + line + "'.");
        }
        String checksum = parts.getFirst();
        checksums.put(appPath.resolve(parts.get(1)), checksum);

        line = reader.readLine();
      }
    }
    List<RelativePath> toCopy = new ArrayList<>();
    List<RelativePath> toDelete = new ArrayList<>();
    List<RelativePath> dirs = new ArrayList<>();
    Set<RelativePath> pathsInAppPath = new HashSet<>();
    // Every path under appPath is recorded, so whatever no list claims ends up preserved.
    for (Path path : new ProgressIterable<>(CanonicalPaths.walk(appPath), progress)) {
      // The lock file belongs to the running process and is neither compared nor classified.
      if (path.equals(installationLock.getLockPath())) {
        continue;
      }

      CancellationException2.throwIfCancelled(cancel);

      RelativePath relativePath = Check.check(PathRelations.getRelativePath(appPath, path));
      pathsInAppPath.add(relativePath);

      // Directories are only candidates for removal from the backup; cleanup skips them later if
      // they are not empty.
      if (Files.isDirectory(path)) {
        progress.setText(DisplayHelper.format("Checking " + relativePath.getPath()));
        dirs.add(relativePath);
        continue;
      }
      // The old checksums file is always dropped since the build writes a new one.
      if (path.equals(checksumsFile)) {
        toDelete.add(relativePath);
        continue;
      }

      String expected = checksums.get(path);

      // A file the old installation did not list: ignored files are dropped; preserved files with
      // no control entry are carried into the new installation and dropped from the backup;
      // preserved files the update also ships are dropped only when their digest equals the entry
      // name. Anything else stays in the backup.
      if (expected == null) {
        if (isPreserved(relativePath, controlFile.getIgnorePatterns())) {
          // path to be ignored
          log.info("Skipping (non-existing) '" + path + "'.");
          toDelete.add(relativePath);
        } else if (isPreserved(relativePath, controlFile.getPreservePatterns())) {
          ControlEntry entry = controlFile.getEntry(relativePath);
          if (entry == null) {
            // Being in both lists means it is copied into the new tree during the build and then
            // removed from the backup.
            toCopy.add(relativePath);
            toDelete.add(relativePath);
          } else {
            String existingDigest = computeChecksum(path, algorithm);
            if (Objects.equals(existingDigest, entry.getName())) {
              log.info("Found new local file '" + path + "' which will be present in new installation and is equal.");
              toDelete.add(relativePath);
            } else {
              // use new file for copying
              log.warn("Found new local file '" + path + "' which will be present in new installation, but differs.");
            }
          }
        }
        continue;
      }

      DigestAlgorithm expectedAlgo;
      // The algorithm is inferred from the hex length: 40 digits for SHA-1 (160 bits) and 64 for
      // SHA-256 (256 bits).
      switch (expected.length()) {
        case 40: expectedAlgo = DigestAlgorithm.SHA_1; break;
        case 64: expectedAlgo = DigestAlgorithm.SHA_256; break;
        default:
          throw new IOException("Unsupported checksum length " + expected.length() + " for '" + relativePath.getPath() + "'.");
      }

      // With verification off, every listed file counts as unchanged and is removed from the
      // backup later.
      if (!verifyChecksums || Objects.equals(expected, computeChecksum(path, expectedAlgo))) {
        toDelete.add(relativePath);
        continue;
      }
      if (isPreserved(relativePath, controlFile.getIgnorePatterns())) {
        // path to be ignored
        log.info("Skipping (existing) '" + path + "'.");
        toDelete.add(relativePath);
        continue;
      }
      // Invalidate all parent directories, they will be deleted when removing this path.
      for (Path parent = path.getParent(); parent != null && !parent.equals(appPath); parent = parent.getParent()) {
        dirs.remove(Check.check(PathRelations.getRelativePath(appPath, parent)));
      }
    }
    Collections.sort(toCopy, PathComparator.INSTANCE);

    Collections.sort(toDelete, PathComparator.INSTANCE);

    Collections.sort(dirs, PathComparator.INSTANCE);
    // Cleanup tries directories in this order and only removes empty ones.
    Collections.reverse(dirs); // give results in descending order

    // everything else is modified or unknown and stays in the backup
    Set<RelativePath> toPreserveSet = new HashSet<>(pathsInAppPath);
    toPreserveSet.removeAll(toCopy);
    toPreserveSet.removeAll(toDelete);
    toPreserveSet.removeAll(dirs);

    List<RelativePath> toPreserve = Joiner.sorted(toPreserveSet, PathComparator.INSTANCE);

    return new Quadruple<>(toCopy, toDelete, toPreserve, dirs);
  }

  @NotNull
  private static String computeChecksum(Path path, @NotNull DigestAlgorithm algorithm) throws IOException {
    // Up to 100 retries; the 101st failure rethrows the last IOException.
    int tries = 0;
    while (true) {
      try {
        return Bootloader.computeDigest(path, algorithm);
      } catch (IOException e) {
        if (++tries > 100) {
          throw e;
        }
        log.error("Try #" + tries + ": could not determine checksum of '" + FilePaths.getAbsolutePathString(path) + "'.");
        // The value passed grows 0.004, 0.008, 0.016 and so on, and is capped at 0.1 from the
        // sixth retry, where 2 to the power 7 exceeds 100.
        Sleeper.sleep(Math.min(100, Math.pow(2, tries + 1)) / 1000);
      }
    }
  }

  private static void writeChecksumsFile(Path checksumsFile, List<ControlEntry> entries) throws IOException {
    // Sorted by path string so the file's order does not depend on control-file order.
    entries = Joiner.sorted(entries, Comparator.comparing(controlEntry -> controlEntry.getEntry().getPath()));
    try (PrintWriter writer = new PrintWriter(FilePaths.newBufferedWriter(checksumsFile))) {
      for (ControlEntry entry : entries) {
        // Archives themselves have no checksum line; their extracted members do.
        if (entry.getType() == EntryType.ARCHIVE) {
          continue;
        }
        // Writes the same checksum, tab, path layout that scanInstallation parses; the entry name
        // is used as the file's digest.
        writer.println(entry.getName() + "\t" + entry.getEntry().getPath());
      }
      // PrintWriter does not throw on write errors, so checkError is the only way to see them.
      if (writer.checkError()) {
        throw new IOException("Writing checksums file '" + NameUtils.pathToLabel(checksumsFile) + "' failed.");
      }
    }
  }

  /**
   * Checks every non-archive entry in the built tree: it must be a regular file or symbolic link,
   * and with verification on its digest must equal the entry name. The first failure throws an
   * UpdateException for the caller to report.
   */
  private static void verifyInstallation(Path appRoot, List<ControlEntry> entries, boolean verifyChecksums, @NotNull DigestAlgorithm algorithm, Action3 progress)
    throws IOException {
    RelativePath lastChecked = null;
    for (ControlEntry entry : new ProgressIterable<>(entries, progress)) {
      if (entry.getType() == EntryType.ARCHIVE) {
        // archives themselves are not verified
        continue;
      }

      RelativePath entryPath = entry.getEntry();

      RelativePath newDirectory = entryPath.getParent();
      // The progress text changes only when the parent directory differs from the previous
      // entry's.
      if (lastChecked == null || !lastChecked.equals(newDirectory)) {
        lastChecked = newDirectory;
        progress.setText(DisplayHelper.format("Verifying " + newDirectory.getPath()));
      }

      Path file = RelativePath.resolveIn(appRoot, entryPath);
      if (!Files.isRegularFile(file) && !Files.isSymbolicLink(file)) {
        throw new UpdateException("Verifying new installation failed",
                                      "verifying installation failed: file '" + entryPath.getPath() + "' does not exist",
                                      "File '" + NameUtils.pathToLabel(file) + "' does not exist.", null, false, true);
      }
      if (!verifyChecksums) {
        continue;
      }
      // Uses the control file's algorithm, unlike the scan, which infers one from each old
      // checksum.
      String actual = computeChecksum(file, algorithm);
      if (!Objects.equals(actual, entry.getName())) {
        throw new UpdateException("Verifying new installation failed",
                                      "verifying installation failed: file '" + entryPath.getPath() + "' checksum does not match",
                                      "Checksum for '" + NameUtils.pathToLabel(file) + "' does not match.", null, false, true);
      }
    }
  }

  /**
   * @noinspection ImplicitToStringCall
   */
  private static void buildInstallation(Path oldPath, Path newPath, Path updaterDir,
                                        List<ControlEntry> entries, Path repoDir, List<RelativePath> toCopy, Executor executor, Action3 progress) throws IOException {
    // An existing target directory is reused as it is; only a missing one is created.
    if (!Files.isDirectory(newPath)) {
      String appVersion = ProductInfo.getAppVersion();

      Path parent = newPath.getParent();
      if (parent != null) {
        UpdateLog.logDirectory(parent, appVersion);
      }
      
      try {
        Files.createDirectories(newPath);
      } catch (IOException e) {
        // On macOS and Linux the failure becomes an UpdateException with guidance for the user; on
        // other platforms the original exception is rethrown.
        if (Platform.isMacOS() || Platform.isLinux()) {
          log.error(e.getMessage(), e);
          throw new UpdateException("Directory '" + NameUtils.pathToLabel(newPath) + "' could not be created.",
                                        "building new installation failed (target dir could not be created)",
                                        "This is most likely caused by " + appVersion + " not requesting administrator privileges for running this updater process. "
                                          + "To workaround this problem,\n\n"
                                          + "(1) you may start " + appVersion + " as administrator for one time to perform the upgrade or\n\n"
                                          + "(2) you may temporarily change file system permissions, so " + appVersion + " is able to create a new directory in " + NameUtils.pathToLabel(oldPath.getParent()) + " and it can change "
                                          + "file system permissions of this newly created directory or\n\n"
                                          + "(3) you download and install a fresh bundle from the website.",
                                        e, false, true);
        }
        throw e;
      }
    }

    // Repository entries take the first 95 percent of this phase and carried-over files the rest.
    for (ControlEntry entry : new ProgressIterable<>(entries, ProgressSplitter.split(progress, 0, 95, 100))) {
      String repositoryName = entry.getRepositoryName();
      EntryType type = entry.getType();
      if (repositoryName == null) {
        // Only archive members may lack a repository file; anything else without one fails the
        // check.
        Check.check(type == EntryType.ARCHIVE_FILE || type == EntryType.ARCHIVE_LINK || type == EntryType.ARCHIVE_EXECUTABLE);
        continue;
      }

      Path source = repoDir.resolve(repositoryName);

      RelativePath entryPath = entry.getEntry();

      Path target = RelativePath.resolveIn(newPath, entryPath);
      Path targetParent = target.getParent();
      if (!Files.isDirectory(targetParent)) {
        Files.createDirectories(targetParent);
      }

      if (type == EntryType.ARCHIVE) {
        progress.setText(DisplayHelper.format("Deflating '" + entryPath.getPath() + "'"));

        String[] command;
        if (Platform.isWindows()) {
          // On Windows the repository file is copied to a temporary executable in updaterDir and
          // run with x and -o plus the target, so it extracts itself.
          Path exe = Files.createTempFile(updaterDir, "sy-" + entryPath.getName(), ".exe");
          CanonicalPaths.copyFile(source, exe);
          command = new String[]{FilePaths.getAbsolutePathString(exe), "x", "-o" + FilePaths.getAbsolutePathString(target)};
        } else if (Platform.isMacOS() || Platform.isLinux()) {
          Path tgz = Files.createTempFile(updaterDir, "sy-" + entryPath.getName(), ".tar.gz");
          CanonicalPaths.copyFile(source, tgz);
          // The temporary archive gets updaterDir's owner and group before tar extracts it into
          // the freshly created target.
          PosixFileAttributes targetAttributes = Files.readAttributes(updaterDir, PosixFileAttributes.class);
          UpdateLog.setOwnership(tgz, targetAttributes.owner(), targetAttributes.group(), true);
          Files.createDirectories(target);
          command = new String[]{"tar", "-xzf", FilePaths.getAbsolutePathString(tgz), "-C", FilePaths.getAbsolutePathString(target)};
        } else {
          throw new BootstrapException();
        }
        ProcessBuilder processBuilder = new ProcessBuilder();
        processBuilder.directory(updaterDir.toFile());
        processBuilder.command(command);

        log.info("Executing '" + Arrays.toString(command) + "' in directory '" + updaterDir + "'");

        Process process = processBuilder.start();
        // Both output streams are drained on the executor so the child cannot stall on a full
        // pipe.
        executor.execute(new StreamPumper("out", process.getInputStream()));
        executor.execute(new StreamPumper("err", process.getErrorStream()));

        try {
          //noinspection ResultOfMethodCallIgnored
          process.waitFor();
        } catch (InterruptedException e) {
          // An interrupt is turned into an IOException so the caller reports a build failure.
          throw new IOException(e);
        }
      } else if (type == EntryType.FILE || type == EntryType.EXECUTABLE) {
        progress.setText(DisplayHelper.format("Copying '" + entryPath.getPath() + "'"));
        CanonicalPaths.copyFile(source, target);

        if (type == EntryType.EXECUTABLE && !Platform.isWindows()) {
          try {
            // add execute permission wherever read permission is granted
            Set<PosixFilePermission> permissions = new HashSet<>(Files.getPosixFilePermissions(target));
            if (permissions.contains(PosixFilePermission.OWNER_READ)) {
              permissions.add(PosixFilePermission.OWNER_EXECUTE);
            }
            if (permissions.contains(PosixFilePermission.GROUP_READ)) {
              permissions.add(PosixFilePermission.GROUP_EXECUTE);
            }
            if (permissions.contains(PosixFilePermission.OTHERS_READ)) {
              permissions.add(PosixFilePermission.OTHERS_EXECUTE);
            }
            Files.setPosixFilePermissions(target, permissions);
          } catch (UnsupportedOperationException e) {
            // File systems without POSIX permissions raise UnsupportedOperationException, which is
            // turned into a build failure.
            throw new IOException(e);
          }
        }
      }
    }

    for (RelativePath path : new ProgressIterable<>(toCopy, ProgressSplitter.split(progress, 95, 100, 100))) {
      progress.setText(DisplayHelper.format("Copying '" + path.getPath() + "'"));

      // Carried-over files come from the current installation, which is still in place at this
      // point.
      Path source = RelativePath.resolveIn(oldPath, path);
      Path target = RelativePath.resolveIn(newPath, path);

      Path targetParent = target.getParent();
      if (!FilePaths.isDirectoryNoFollow(targetParent)) {
        Files.createDirectories(targetParent);
      }

      // A file may vanish between scan and build; such a file is skipped with a warning instead of
      // failing the build.
      if (FilePaths.pathExistsNoFollow(source)) {
        CanonicalPaths.copyFile(source, target, true);
      } else {
        log.warn("File to copy '" + source + "' does not exist anymore -- ignoring it.");
      }
    }

    // The new tree takes the owner and group of the current installation so the swap keeps
    // ownership.
    if (!Platform.isWindows()) {
      PosixFileAttributes currentFiles = Files.readAttributes(oldPath, PosixFileAttributes.class);
      UpdateLog.setOwnership(newPath, currentFiles.owner(), currentFiles.group(), true);
    }
  }

  /**
   * Returns true if any file or symbolic link could not be deleted; directory failures and
   * unresolvable paths are only logged. dirsToDelete is modified by adding the root.
   */
  private static boolean deleteObsoleteFiles(Path appPath, List<RelativePath> filesToDelete, List<RelativePath> dirsToDelete, Action3 progress) {
    boolean failure = false;

    // Iterates over a copy because matching symbolic links are removed from filesToDelete inside
    // the loop, so the second pass does not handle them again.
    for (RelativePath relativePath : new ProgressIterable<>(new ArrayList<>(filesToDelete), ProgressSplitter.split(progress, 0, 20, 100))) {
      Path file = RelativePath.resolveIn(appPath, relativePath);
      if (file != null && Files.isSymbolicLink(file)) {
        filesToDelete.remove(relativePath);
        try {
          CanonicalPaths.deletePath(file);
          log.info("Deleted symlink " + file);
        } catch (IOException e) {
          log.warn("Failed to delete symlink " + file + ": " + e.getMessage());
          failure |= true;
        }
      }
    }
    for (RelativePath relativePath : new ProgressIterable<>(filesToDelete, ProgressSplitter.split(progress, 20, 95, 100))) {
      Path file = RelativePath.resolveIn(appPath, relativePath);
      if (file == null) {
        log.error("Invalid path '" + relativePath + "'");
        continue;
      }
      try {
        CanonicalPaths.deletePath(file);
        log.info("Deleted file " + file);
      } catch (IOException e) {
        log.warn("Failed to delete file " + file + ": " + e.getMessage());
        failure |= true;
      }
    }

    // The root is added last, so the backup directory itself is removed only when everything
    // inside it is gone.
    dirsToDelete.add(RelativePath.ROOT);
    for (RelativePath relativePath : new ProgressIterable<>(dirsToDelete, ProgressSplitter.split(progress, 95, 99, 100))) {
      Path dir = RelativePath.resolveIn(appPath, relativePath);
      if (dir == null) {
        log.error("Invalid path '" + relativePath + "'");
        continue;
      }
      try {
        // Non-empty directories hold files kept as local changes and are left in place without
        // counting as a failure.
        if (!CanonicalPaths.isEmptyDirectory(dir)) {
          log.info("Could not delete non-empty directory " + dir);
          continue;
        }
        CanonicalPaths.deletePath(dir);
        log.info("Deleted directory " + dir);
      } catch (IOException e) {
        // don't fail, not a problem
        log.warn("Failed to delete directory " + dir + ": " + e.getMessage());
      }
    }

    ProgressSplitter.split(progress, 99, 100, 100).setProgress(0, 0);

    return failure;
  }

  /**
   * Retries the move until it succeeds, asking the user after each round of 10 failed attempts.
   */
  private static boolean moveWithRetry(Path from, Path to, ProgressReporter progressReporter, String logMessage, String logDetails, Path updaterDir) {
    int itCount = 0;
    boolean done = false;
    while (!done) {
      // Within a round the wait after each failed attempt runs 10, 20, 40, 80, 160, 320, then 640
      // ms; doubling stops once the wait reaches 500 or more, so a full round waits 3190 ms before
      // the user is asked. Each new round starts again at 10 ms.
      int waitMillis = 10;
      for (int i = 0; i < 10; i++) {
        if (FilePaths.moveFile(from, to)) {
          done = true;
          break;
        }

        try {
          Thread.sleep(waitMillis);
        } catch (InterruptedException ignore) {
        }
        if (waitMillis < 500) {
          waitMillis *= 2;
        }
      }
      if (!done) {
        itCount++;
        UpdateLog.logEvent("move-retry-failure #" + itCount, updaterDir, null);
        progressReporter.askRetry(logMessage, logDetails);
      }
    }
    return done;
  }

  private static void launchApplication(@NotNull Path appDir, @NotNull ControlFile controlFile) throws IOException {
    // Relaunch is supported only on Windows; elsewhere this returns without doing anything.
    if (!Platform.isWindows()) {
      return;
    }

    // The relaunch path is converted to backslashes, and a leading one is removed so resolve
    // treats it as relative to appDir.
    String path = controlFile.getRelaunchPath().replace("/", "\\");
    if (path.startsWith("\\")) {
      path = path.substring(1);
    }
    Path exePath = appDir.resolve(path);

    ProcessBuilder processBuilder = new ProcessBuilder();
    processBuilder.directory(appDir.toFile());

    // Uses explorer.exe under SystemRoot when that variable is set, otherwise the bare name. The
    // started process is not waited for.
    String explorerPath = "explorer.exe";
    String systemRoot = System.getenv("SystemRoot");
    if (systemRoot != null) {
      explorerPath = FilePaths.getAbsolutePathString(FilePaths.toPath2(systemRoot, explorerPath));
    }
    processBuilder.command(explorerPath, FilePaths.getAbsolutePathString(exePath));

    processBuilder.start();
  }

  /**
   * True when any predicate accepts the slash-separated relative path; an empty pattern list never
   * matches.
   */
  private static boolean isPreserved(@NotNull RelativePath path, @NotNull List<Predicate<String>> patterns) {
    String pathName = path.getPath();
    for (Predicate<String> pattern : patterns) {
      if (pattern.test(pathName)) {
        return true;
      }
    }
    return false;
  }
}
