/*
 * Compares the file tree of a target commit with the trees of zero or more source commits and
 * reports each path's change to a ChangeVisitor as a RefUpdate. walkChanges resolves every commit
 * to its tree and walks all trees together entry by entry. It builds one list of changed entries
 * per source with collectEntry, runs rename detection on each list when enabled, and then
 * classifies each entry through reportStatus. The static helpers wrap this for common uses:
 * collecting changed paths against a commit's parents, producing a text description of one change,
 * and testing whether a single path changed.
 */
package norterex;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TreeWalker2 {
  private static final Logger LOG = LoggerFactory.getLogger("norterex.log.treewalker");
  private final Repository6 repository;
  private final boolean detectRenames;
  private final boolean includeStats;
  private final boolean reportUnchangedFiles;
  private final RenameDetector renameDetector;

  @NotNull
  public static Set walk(@NotNull Commit2 commit, boolean reportUnchangedFiles, @NotNull Repository6 repository) throws RepositoryException {
    // The commit's parents are the sources, so a commit with several parents is compared against
    // each of them, and one with no parents reports every path as added.
    return walkTrees(commit.getId(), commit.getParents(), reportUnchangedFiles, repository);
  }

  @NotNull
  public static Set walkTrees(CommitId target, List sources, boolean reportUnchangedFiles, @NotNull Repository6 repository) throws RepositoryException {
    HashSet set = new HashSet<>();
    // Rename detection and stats are off here; the set is handed to the collector and returned
    // after the walk.
    new TreeWalker2(repository, false, false, reportUnchangedFiles).walkChanges(sources, target, new ChangedPathCollector(set));
    return set;
  }

  @NotNull
  public static String describeTreeChange(@NotNull CommitId target, @Nullable CommitId source, @NotNull Repository6 repository) throws RepositoryException {
    TreeWalker2 walker = new TreeWalker2(repository, false, false, false);
    TextCollector collector = TextCollector.create();
    // A null source becomes an empty source list, so every path of the target is described as
    // added.
    walker.walkChanges((source != null) ? List.of(source) : List.of(), target, new ChangeDescriptionCollector(collector));
    return collector.getText();
  }

  /**
   * Unchanged entries are passed on only when reportUnchanged is set, and then without rename
   * information. For other entries, a non-copy rename found by the old path turns a removal into
   * an update carrying the rename's object id. Where the mode changed, that rename instead turns
   * the entry into an addition with the old ids cleared. A rename found by the new path overrides
   * the status.
   */
  public static void reportStatus(@NotNull RelativePath path, @NotNull FileStatus statusType, @NotNull FileType fileType, @Nullable CommitId oldRef, @Nullable CommitId oldAlt, @Nullable CommitId newRef, @Nullable CommitId newAlt, @NotNull FileModeType oldMode, @NotNull FileModeType newMode, @Nullable RenameResult renameInfo, boolean reportUnchanged, ChangeVisitor consumer) throws RepositoryException {
    RenameEntry newPathRename;
    if (statusType != FileStatus.UNCHANGED) {
      if (LOG.isDebugEnabled()) LOG.debug("  Path " + path + ": " + statusType);
      RenameEntry oldPathRename = (renameInfo != null) ? renameInfo.findByOldPath(path) : null;
      newPathRename = (renameInfo != null) ? renameInfo.findByNewPath(path) : null;
      if (oldPathRename != null) {
        LOG.debug("   rename by old path: " + oldPathRename);
        if (!oldPathRename.isCopy()) {
          if (statusType == FileStatus.REMOVED) {
            consumer.visit(new RefUpdate(Check.notNull(oldRef), oldPathRename.getObjectId(), oldMode, newRef, newAlt, newMode, path, fileType, statusType, oldPathRename));
            return;
          }
          if (oldMode != newMode) {
            statusType = FileStatus.ADDED;
            oldRef = null;
            oldAlt = null;
          } else {
            LOG.warn("Strange renamed detected (path=" + path + ";statusType=" + statusType + ";parentRawMode=" + oldMode + ";thisRawMode=" + newMode + ";renameByOldPath=" + oldPathRename + ";renameInformation=" + newPathRename + ")");
          }
        }
      }
      if (newPathRename != null) {
        LOG.debug("   rename by new path: " + newPathRename);
        // Copies take priority; otherwise a similarity score of exactly 100 means a pure rename,
        // and any lower score, such as 87, means RENAMED_MODIFIED.
        statusType = newPathRename.isCopy() ? FileStatus.COPIED : (newPathRename.getScore() == 100) ? FileStatus.RENAMED : FileStatus.RENAMED_MODIFIED;
      }
    } else {
      if (!reportUnchanged) {
        return;
      }
      newPathRename = null;
    }
    consumer.visit(new RefUpdate(oldRef, oldAlt, oldMode, newRef, newAlt, newMode, path, fileType, statusType, newPathRename));
  }

  public TreeWalker2(Repository6 repository, boolean detectRenames, boolean includeStats, boolean reportUnchangedFiles) throws AiConfigException {
    this.repository = repository;
    this.detectRenames = detectRenames;
    this.includeStats = includeStats;
    this.reportUnchangedFiles = reportUnchangedFiles;
    this.renameDetector = RenameDetector.create(repository);
  }

  public boolean walkChanges(@NotNull List sources, @NotNull CommitId target, @NotNull ChangeVisitor consumer) throws RepositoryException {
    LOG.debug("Walking " + sources + " to " + target + " (reportUnchangedFiles=" + this.reportUnchangedFiles + ")");
    for (CommitId source : (List<CommitId>)sources) {
      // Each commit is resolved once here so that a read failure surfaces as ObjectReadException
      // before the walk starts.
      if (!checkTree(source, this.repository)) {
        LOG.warn("Invalid tree '" + source + "' encountered.");
        return false;
      }
    }
    if (!checkTree(target, this.repository)) {
      LOG.warn("Invalid tree '" + target + "' encountered.");
      return false;
    }
    PathDecoder decoder = new DefaultPathDecoder();
    List trees = new ArrayList<>();
    for (CommitId source : (List<CommitId>)sources) trees.add(resolveTree(source, this.repository));
    trees.add(resolveTree(target, this.repository));
    EntryWalker entries = this.repository.newRevisionWalker(!this.reportUnchangedFiles, (CommitId[])trees
        .toArray(size -> new CommitId[size]));
    // Index of the target tree, which was added after all source trees.
    int lastTree = entries.getTreeCount() - 1;
    CommitId[] sourceIds = (CommitId[])sources.toArray(new CommitId[0]);
    // Without sources the walker holds only the target, so index 0 is the target and each entry is
    // reported as ADDED with no old side.
    if (sourceIds.length == 0) {
      while (entries.advance()) {
        consumer.checkCancelled();
        RelativePath path = entries.getAttributes(decoder);
        FileModeType parentMode = entries.getTypeAt(0);
        FileType fileType = FileType.fromMode(parentMode);
        CommitId objectId = entries.getObjectId(0);
        consumer.visit(new RefUpdate(null, null, FileModeType.MISSING, target, objectId, parentMode, path, fileType, FileStatus.ADDED, null));
      }
    } else {
      ArrayList[] lists = new ArrayList[sourceIds.length];
      int index;
      // One list per source keeps the target's comparison against each source apart.
      for (index = 0; index < sourceIds.length; index++) lists[index] = new ArrayList();
      while (entries.advance()) {
        consumer.checkCancelled();
        // Every entry is compared with the target once per source, so one path can appear in
        // several lists.
        for (index = 0; index < sourceIds.length; index++)
          collectEntry(entries, index, lastTree, this.reportUnchangedFiles, lists[index]);
      }
      List renameInfos;
      if (this.detectRenames) {
        // Rename results are stored in source order, so entry index matches lists[index].
        renameInfos = new ArrayList(sourceIds.length);
        for (index = 0; index < sourceIds.length; index++) {
          CommitInfo sourceCommit = this.repository.readCommit(sourceIds[index]);
          CommitInfo targetCommit = this.repository.readCommit(target);
          // Tree ids for stats are passed only when includeStats is set; otherwise the detector
          // gets null.
          TreeRange range = this.includeStats ? new TreeRange(sourceCommit.getTreeId(), targetCommit.getTreeId()) : null;
          // Only entries whose old and new modes are both file modes are offered for rename
          // detection.
          renameInfos.add(this.renameDetector.detect(filterEntries(lists[index]), range, consumer));
        }
      } else {
        renameInfos = null;
      }
      for (index = 0; index < sourceIds.length; index++) {
        for (Iterator iterator = lists[index].iterator(); iterator.hasNext(); ) {
          WalkEntry entry = (WalkEntry)iterator.next();
          RenameResult renameInfo = (renameInfos != null) ? (RenameResult)renameInfos.get(index) : null;
          RelativePath path;
          try {
            path = decoder.decode(entry.rawPath, entry.rawPath.length);
          } catch (BootstrapException ex) {
            // The decoding error is rethrown with the raw bytes shown as UTF-8 text, plus the
            // target and sources for context.
            throw new BootstrapException("rawPath: " + new String(entry.rawPath, StandardCharsets.UTF_8) + ";target=" + target + ";sources=" + Arrays.toString(sourceIds), ex);
          }
          FileType fileType = FileType.fromMode(entry.effectiveMode);
          reportStatus(path, entry.status, fileType, sourceIds[index], entry.parentId, target, entry.thisId, entry.parentMode, entry.thisMode, renameInfo, this.reportUnchangedFiles, consumer);
        }
      }
    }
    return true;
  }

  private static List filterEntries(List list) {
    List filtered = new ArrayList<>();
    for (WalkEntry entry : (List<WalkEntry>)list) {
      if (isFileType(entry.thisMode) && isFileType(entry.parentMode))
        filtered.add(entry);
    }
    return filtered;
  }

  /**
   * MISSING counts as a file mode so that added and removed files stay eligible for rename
   * pairing.
   */
  private static boolean isFileType(@NotNull FileModeType mode) {
    return (mode == FileModeType.REGULAR_FILE || mode == FileModeType.EXECUTABLE_FILE || mode == FileModeType.MISSING);
  }

  private static boolean checkTree(@NotNull CommitId tree, @NotNull Repository6 repository) throws ObjectReadException {
    resolveTree(tree, repository);
    return true;
  }

  private static CommitId resolveTree(CommitId tree, Repository6 repository) throws ObjectReadException {
    return repository.readCommit(tree).getTreeId();
  }

  /**
   * Checks run in order: added (missing only in the source tree), removed (missing only in the
   * target), modified (isSameAt reports a difference), type changed (same content but a different
   * mode), otherwise unchanged. changedId is the target id for additions and the source id for
   * removals.
   */
  private static void collectEntry(EntryWalker entries, int index, int lastTree, boolean reportUnchanged, List list) {
    FileModeType parentMode = entries.getTypeAt(index);
    FileModeType thisMode = entries.getTypeAt(lastTree);
    FileStatus statusType = FileStatus.UNCHANGED;
    ChangeType changeType = null;
    CommitId thisId = entries.getObjectId(lastTree);
    CommitId parentId = entries.getObjectId(index);
    CommitId changedId = null;
    if (parentMode == FileModeType.MISSING && thisMode != FileModeType.MISSING) {
      statusType = FileStatus.ADDED;
      changeType = ChangeType.ADD;
      changedId = thisId;
    } else if (parentMode != FileModeType.MISSING && thisMode == FileModeType.MISSING) {
      statusType = FileStatus.REMOVED;
      changeType = ChangeType.DELETE;
      changedId = parentId;
    } else if (!entries.isSameAt(index, lastTree)) {
      statusType = FileStatus.MODIFIED;
    } else if (parentMode != thisMode) {
      statusType = FileStatus.TYPE_CHANGED;
    }
    if (LOG.isTraceEnabled()) LOG.trace("  Walk " + entries.getName() + ": " + statusType + ";parentRawMode=" + parentMode + ";thisRawMode=" + thisMode + ";changeType=" + changeType);
    // Unchanged entries are kept only when requested.
    if (statusType != FileStatus.UNCHANGED || reportUnchanged) {
      FileModeType resultMode = entries.getTypeAt(lastTree);
      // A removed path has no target mode, so the source mode is used to pick the file type.
      if (resultMode == FileModeType.MISSING) resultMode = entries.getTypeAt(index);
      list.add(new WalkEntry(entries.getName(), thisId, changeType, entries.getContent(), statusType, parentId, parentMode, thisMode, resultMode, changedId));
    }
  }

  /**
   * Walks only the one source against the target, with renames off, and returns the flag's state
   * once the listener for the path has seen every change.
   */
  public static boolean isFileChanged(@NotNull RelativePath path, @NotNull CommitId source, @NotNull CommitId target, @NotNull Repository6 repository) throws RepositoryException {
    TreeWalker2 walker = new TreeWalker2(repository, false, false, false);
    ChangeFlag changed = new ChangeFlag();
    walker.walkChanges(List.of(source), target, new RefChangeListener(path, changed));
    return changed.isSet();
  }

}
