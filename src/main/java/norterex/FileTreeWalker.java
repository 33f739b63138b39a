/*
 * Walks a directory tree with an explicit stack of directory frames and reports to a WalkVisitor.
 * Each directory gets visitBatch with its non-directory paths, then visitEntry per entry with a
 * reused FileStat, and postVisit (for reported frames) once all its subdirectories are done.
 * Subdirectories are pushed in reverse sorted order, so they are walked in name order, each
 * finished before its next sibling. The breadthFirst flag, on by default on Windows, selects the
 * strategy: one lists through Files.walkFileTree at depth 1, the other through a DirectoryStream
 * with per-entry attribute reads. Unreadable or vanished directories are reported as failed,
 * logged or rethrown, depending on the exception and settings.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Walks a directory tree and reports the directories and their entries to a {@link WalkVisitor}.
 */
class FileTreeWalker {
  private static final Logger log = LoggerFactory.getLogger("norterex.status.scanner");
  private static final BooleanProp symlinkProperty = new SymlinkProperty();

  /**
   * Normalizes the path's string form with PathNormalizer only when useUnix is TRUE; null and
   * FALSE both keep it as is.
   */
  public static String normalizePath(Path path, @Nullable Boolean useUnix) {
    PathSupport.ensureLoaded();

    final String s = path.toString();

    if (Boolean.TRUE.equals(useUnix)) {
      return PathNormalizer.normalize(s);
    }

    return s;
  }

  /** @return false -- escalate/report exception */
  public static boolean isIgnorableError(Path path, IOException e) {
    // Only two cases are ignorable: an access-denied "System Volume Information" on Windows and a
    // file-system error on ".Trash" on macOS. Names are compared in lower case, and a path without
    // a file name is never ignorable.
    if (Platform.isWindows()) {
      final Path fileName = path.getFileName();
      if (fileName == null) {
        return false;
      }

      final String s = fileName.toString().toLowerCase();
      return s.equals("system volume information") && e instanceof AccessDeniedException;

    } else if (Platform.isMac()) {
      final Path fileName = path.getFileName();
      if (fileName == null) {
        return false;
      }

      final String s = fileName.toString().toLowerCase();
      return s.equals(".trash") && e instanceof FileSystemException;
    }

    return false;
  }


  public static void sortPaths(List<Path> files) {
    // Sorts in place by the file-name string, which is a case-sensitive order.
    // BootFlags.skipSorting keeps the listing order instead.
    if (BootFlags.skipSorting()) { return; }
    files.sort(Comparator.comparing(p -> p.getFileName().toString()));
  }

  // --

  private final FileStat fileAttributes = new FileStat(); // to reduce heap allocations

  private final Boolean useUnixPaths;
  private final boolean skipUnreadable;
  private final boolean breadthFirst;
  final WalkHooks visitListener;


  public FileTreeWalker(Boolean useUnixPaths) {
    // skipUnreadable is on only when the symlink property is enabled on macOS, the walkFileTree
    // strategy is used only on Windows, and no hooks are installed.
    this(useUnixPaths,
        symlinkProperty.isEnabled() && Platform.isMac(),
        Platform.isWindows(),
        WalkHooks.NONE);
  }

  /**
   * @param skipUnreadable when a directory can't be listed, report it as failed instead of throwing the exception
   */
  FileTreeWalker(Boolean useUnixPaths, boolean skipUnreadable, boolean breadthFirst, WalkHooks visitListener) {
    this.useUnixPaths = useUnixPaths;
    this.skipUnreadable = skipUnreadable;
    this.breadthFirst = breadthFirst;
    this.visitListener = visitListener;
  }


  public void walk(@NotNull Path startPath, @NotNull WalkVisitor walkVisitor)
      throws IOException {
    if (breadthFirst) {
      walkBreadthFirst(startPath, walkVisitor);
    } else {
      walkDepthFirst(startPath, walkVisitor);
    }
  }

  /**
   * Lists each directory through Files.walkFileTree limited to depth 1, passing CollectingVisitor
   * the lists to fill and the decision holder. Exceptions from visitEntry are kept in ioex so they
   * are not mistaken for listing failures.
   */
  private void walkBreadthFirst(@NotNull Path startPath, @NotNull WalkVisitor walkVisitor)
      throws IOException {
    final LinkedList<DirFrame> pending = new LinkedList<>();

    pending.add(new DirFrame(startPath));
    dirloop:
    while (!pending.isEmpty()) {
      final DirFrame frame = pending.getFirst();
      final Path dirPath = frame.path;

      // A frame stays at the head while its children, pushed in front of it, are processed. On its
      // second visit it is removed, with postVisit only if it was reported.
      if (frame.expanded) {
        if (frame.reported) {
          walkVisitor.postVisit(dirPath, false);
        }
        pending.remove();

      } else {
        frame.expanded = true;
        final List<Path> subdirs = new ArrayList<>();
        final List<Path> files = new ArrayList<>();
        final List<PathEntry> others = new ArrayList<>();

        LazyRef<WalkDecision> walkDecision = new LazyRef<>();
        LazyRef<IOException> ioex = new LazyRef<>();
        try {
          visitListener.onBeforeList(dirPath);

          Files.walkFileTree(dirPath, Collections.emptySet(), 1,
              new CollectingVisitor(this, walkVisitor, frame, walkDecision, ioex, dirPath, subdirs, files, others,
                  startPath));

          sortPaths(subdirs);
          sortPaths(files);
          sortEntries(others);

          // CONTINUE sends the file paths as a batch. TERMINATE stops the whole walk at once,
          // leaving the pending frames without postVisit.
          final WalkDecision decision = walkDecision.get();
          if (decision == WalkDecision.CONTINUE) {
            walkVisitor.visitBatch(files);
          } else if (decision == WalkDecision.TERMINATE) {
            break dirloop;
          }

          for (PathEntry entry : others) {
            FileStat attr = fillStat(entry.path, entry.attributes, entry.attrMap, useUnixPaths, fileAttributes);

            VisitResult result;
            try {
              result = walkVisitor.visitEntry(entry.path, attr);
            } catch (IOException e) {
              // Recorded before rethrowing, so an AccessDeniedException or NoSuchFileException
              // from visitEntry reaches the catch blocks below and is rethrown as is.
              ioex.set(e);
              throw e;
            }

            if (result == VisitResult.TERMINATE) {
              break dirloop;
            }
          }

          // For subdirs [a, b, c], pushing c, b, a leaves a at the head, so the children are
          // walked in name order before this frame's postVisit.
          for (Path dir : Joiner.reversed(subdirs)) {
            pending.push(new DirFrame(dir));
          }

        } catch (AccessDeniedException e) {
          if (ioex.get() != null) { throw ioex.get(); }
          visitFailedEntry(walkVisitor, frame);

        } catch (NoSuchFileException e) {
          if (ioex.get() != null) { throw ioex.get(); }
          // A directory that vanished before listing is only logged.
          log.debug("No such file: " + e.getMessage());

        } catch (FileSystemException e) {
          // Other file-system errors are reported as a failed directory only with skipUnreadable;
          // otherwise they are rethrown.
          if (skipUnreadable) {
            visitFailedEntry(walkVisitor, frame);
          } else {
            throw e;
          }
        }
      }
    }
  }


  /**
   * Opens each directory as a DirectoryStream, calls preVisit before reading its entries, and
   * reads attributes per entry with readEntry.
   */
  private void walkDepthFirst(@NotNull Path startPath, @NotNull WalkVisitor walkVisitor)
      throws IOException {
    final LinkedList<DirFrame> pending = new LinkedList<>();

    pending.add(new DirFrame(startPath));
    dirloop:
    while (!pending.isEmpty()) {
      final DirFrame frame = pending.getFirst();
      if (frame.expanded) {
        if (frame.reported) {
          walkVisitor.postVisit(frame.path, false);
        }
        pending.remove();

      } else {
        frame.expanded = true;
        final List<Path> subdirs = new ArrayList<>();
        final List<PathEntry> others = new ArrayList<>();

        final DirectoryStream<Path> dirStream;
        try {
          visitListener.onBeforeList(frame.path);
          dirStream = Files.newDirectoryStream(frame.path);
        } catch (AccessDeniedException e) {
          // Access denied: reported as a failed directory, and the walk moves on.
          visitFailedEntry(walkVisitor, frame);
          continue;
        } catch (NoSuchFileException e) {
          log.debug("No such file: " + e.getMessage());
          continue;
        } catch (FileSystemException e) {
          if (skipUnreadable) {
            visitFailedEntry(walkVisitor, frame);
            continue;
          } else if (Platform.isMac()) {
            Path homeDir = Path.of(System.getProperty("user.home"));
            Path file = Path.of(e.getFile());
            if (CanonicalPaths.isWithin(file, homeDir)) {
              visitFailedEntry(walkVisitor, frame);
              continue;
            }
          }
          throw e;
        }

        try {
          // preVisit comes after the stream is opened, so a directory that cannot be listed is
          // reported only through visitFailedEntry.
          final WalkDecision decision = walkVisitor.preVisit(frame.path, false, false);
          if (decision == WalkDecision.TERMINATE) {
            break dirloop;
          }
          // SKIP_SUBTREE leaves reported false, so the frame gets no postVisit; the finally block
          // still closes the stream.
          if (decision == WalkDecision.SKIP_SUBTREE) {
            continue;
          }
          Check.isTrue(decision == WalkDecision.CONTINUE);

          // From here on, the frame is owed a postVisit once its subdirectories finish.
          frame.reported = true;
          try {
            for (Path entry : dirStream) {
              try {
                PathEntry pe = readEntry(entry);
                // Directories are queued, not visited, and the check rejects a listing that
                // returns the directory itself.
                if (pe.isDirectory()) {
                  Check.isTrue(!entry.equals(frame.path));
                  subdirs.add(entry);
                } else {
                  visitListener.onEntryRead(entry);
                  others.add(pe);
                }

              } catch (AccessDeniedException e) {
                // An entry whose attributes cannot be read is still visited with null attributes,
                // which fillStat turns into a null FileStat.
                others.add(new PathEntry(entry, null));
              } catch (NoSuchFileException e) {
                log.debug("No such file: " + e.getMessage());
              }
            }
          } catch (DirectoryIteratorException e) {
            // Iteration errors arrive wrapped; the IOException cause is rethrown past the
            // per-entry catches.
            throw e.getCause();
          }
        } finally {
          dirStream.close();
        }

        sortPaths(subdirs);
        sortEntries(others);

        // visitBatch receives every non-directory path, including those with unreadable
        // attributes, before the per-entry visitEntry calls.
        walkVisitor.visitBatch(others.stream().map(e -> e.path).collect(Collectors.toList()));

        for (PathEntry entry : others) {
          FileStat attr = fillStat(entry.path, entry.attributes, entry.attrMap, useUnixPaths, fileAttributes);
          // TERMINATE from any entry ends the walk at once. It skips the remaining entries, the
          // subdirectories and the pending postVisit calls.
          if (walkVisitor.visitEntry(entry.path, attr) == VisitResult.TERMINATE) {
            break dirloop;
          }
        }

        for (Path dir : Joiner.reversed(subdirs)) {
          pending.push(new DirFrame(dir));
        }
      }
    }
  }

  // reports a directory that could not be read
  private static void visitFailedEntry(@NotNull WalkVisitor walkVisitor, DirFrame frame) throws IOException {
    // preVisit is told the directory failed, and postVisit, also marked failed, follows only on
    // CONTINUE.
    if (walkVisitor.preVisit(frame.path, true, false) == WalkDecision.CONTINUE) {
      walkVisitor.postVisit(frame.path, true);
    }
  }

  // --

  private static boolean isReparsePoint(Path path, BasicFileAttributes attr) throws IOException {
    if (Platform.isWindows() && attr.isOther()) {
      final Object v = Files.getAttribute(path, "dos:attributes", LinkOption.NOFOLLOW_LINKS);
      // FILE_ATTRIBUTE_REPARSE_POINT
      return v instanceof Integer && (((Integer)v & 0x400) == 1024);
    }

    return false;
  }

  @NotNull
  private static PathEntry readEntry(@NotNull Path entry) throws IOException {
    // Windows entries carry a BasicFileAttributes object; other systems get a map from the unix
    // view that includes permissions and ctime. Links are not followed in either case.
    if (Platform.isWindows()) {
      return new PathEntry(entry, Files.readAttributes(entry, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS), null);
    } else {
      return new PathEntry(entry, null,
          Files.readAttributes(entry, "unix:lastModifiedTime,size,isDirectory,isSymbolicLink,permissions,ctime",
              LinkOption.NOFOLLOW_LINKS));
    }
  }

  @Nullable
  private static FileStat fillStat(@NotNull Path entry, @Nullable BasicFileAttributes readAttr,
                                   @Nullable Map<String, Object> attrMap,
                                   @Nullable Boolean useUnixPaths,
                                   @NotNull FileStat fileAttr) throws IOException {
    // An entry with neither attribute source yields null.
    if (readAttr == null && attrMap == null) {
      return null;
    }

    // mtime is taken in nanoseconds from whichever attribute source is present.
    fileAttr.mtime = (attrMap != null ? (FileTime)attrMap.get("lastModifiedTime") : readAttr.lastModifiedTime()).to(TimeUnit.NANOSECONDS);

    final boolean symlink = attrMap != null ? (Boolean)attrMap.get("isSymbolicLink") : readAttr.isSymbolicLink();
    if (symlink) {
      // A symlink's size is the byte length of its normalized target in Utils.CHARSET; for
      // example, the target "lib/x" gives 5 in an ASCII-compatible charset.
      String path = normalizePath(Files.readSymbolicLink(entry), useUnixPaths);
      fileAttr.kind = FileKind.SYMLINK;
      fileAttr.size = path.getBytes(Utils.CHARSET).length;
      fileAttr.symlinkTarget = path;

    } else {
      fileAttr.kind = FileKind.FILE;
      fileAttr.size = attrMap != null ? (Long)attrMap.get("size") : readAttr.size();
      fileAttr.symlinkTarget = null;
    }

    boolean executable = false;
    long ctime = 0;
    // On Windows the ctime is the creation time and executable stays false. This needs readAttr,
    // which readEntry always sets there.
    if (Platform.isWindows()) {
      // the creation time stands in for the ctime
      ctime = readAttr.creationTime().to(TimeUnit.NANOSECONDS);

    } else {
      try {
        // Elsewhere the map from readEntry is reused, or permissions and ctime are read now.
        // Symlinks never count as executable, only the owner-execute bit is checked, and a missing
        // ctime becomes -1.
        Map<String, Object> attr = attrMap != null ? attrMap
            : Files.readAttributes(entry, "unix:permissions,ctime", LinkOption.NOFOLLOW_LINKS);

        Set<PosixFilePermission> permissions = !symlink ? (Set<PosixFilePermission>)attr.get("permissions") : null;
        executable = permissions != null && permissions.contains(PosixFilePermission.OWNER_EXECUTE);

        FileTime ctimeFT = (FileTime)attr.get("ctime");
        ctime = ctimeFT != null ? ctimeFT.to(TimeUnit.NANOSECONDS) : -1;

      } catch (NoSuchFileException e) {
        // If the file vanished, the entry is still returned, with executable false and ctime 0.
        log.debug("No such file: " + e.getMessage());
      }
    }

    fileAttr.executable = executable;
    fileAttr.ctime = ctime;

    return fileAttr;
  }


  // --

  /**
   * Sorts the entries by file name.
   */
  private static void sortEntries(List<PathEntry> files) {
    if (BootFlags.skipSorting()) { return; }
    files.sort(Comparator.comparing(p -> p.path.getFileName().toString()));
  }
}
