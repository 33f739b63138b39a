/*
 * Loads a working-tree entry as a ContentSource according to its kind, and stores it with paths,
 * names and metadata in an immutable record built by the create factories. loadContent reads plain
 * files either raw or through the repository filter access, turns a symlink into its target text,
 * and renders a directory with staged commit info as commit text. The returned ChangeBatch carries
 * the content in first and a flag in second, which create uses to decide whether to keep the
 * FileInfo. formatterFor and commitContent produce the commit text, adding a dated header when a
 * DateFormat is given.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ConflictFileLoader {

  /**
   * Queried on every call rather than cached here; it decides isEnabled, and its current value is
   * passed to LfsBlob by openBlob and readContent.
   */
  private static final BooleanProp PROPS = new ApplyGitFiltersProp();
  /**
   * Only affects plain files in loadContent: when set and both repo and index are given, content
   * comes from FileContentSource instead of the raw bytes on disk.
   */
  private static final BooleanProp TEXT_PROPS = new CleanSmudgeFilterProp();

  /**
   * True when the argument is true or PROPS is set; PROPS is only consulted when the argument is
   * false.
   */
  public static boolean isEnabled(boolean li) {
    return li || PROPS.isSet();
  }

  @Nullable
  public static ChangeBatch loadContent(@NotNull final Path file,
      @Nullable final CatFilterAccess repo, @Nullable final RelativePath index,
      @Nullable final DateFormat dateFormat) throws RepositoryException {
    // Converts the optional DateFormat with formatterFor, so a null format gives the default
    // pointer formatter.
    return loadContent(file, repo, index, formatterFor(dateFormat));
  }

  @Nullable
  public static ChangeBatch loadContent(@NotNull final Path file,
      @Nullable final CatFilterAccess repo, @Nullable final RelativePath index,
      @NotNull final PointerFormatter pointerFormatter) throws RepositoryException {
    final FileKind fileKind = FilePaths.getFileKind(file);
    if (fileKind == FileKind.FILE) {
      // Without a repo or index, or with TEXT_PROPS unset, the file's bytes on disk are used
      // unchanged.
      if (repo == null || index == null || !TEXT_PROPS.isSet()) {
        return new ChangeBatch(ContentSource.of(ContentFactory.fromFile(file)), Boolean.TRUE);
      } else {
        return new ChangeBatch(new FileContentSource(repo, file, index),
            Boolean.TRUE);
      }
    } else if (fileKind == FileKind.SYMLINK) {
      // A symlink's content is the text of its target path encoded as UTF-8, not the bytes of the
      // file it points to.
      final String linkTarget = FilePaths.readLink(file);
      return new ChangeBatch(ContentSource.of(
          ContentFactory.fromBytes(linkTarget.getBytes(StandardCharsets.UTF_8))),
          Boolean.TRUE);
    } else if (fileKind == FileKind.DIR && repo != null && index != null) {
      final Commit2 commit = repo.getStagedFileInfo(index);
      // No staged info for this index means no content at all.
      if (commit == null) {
        return null;
      }

      // Formatting is deferred until the stream is opened, and second is FALSE here so create
      // drops the FileInfo; files and symlinks return TRUE.
      return new ChangeBatch(ContentSource.of(
          ContentFactory.fromStream(() -> pointerFormatter.format(commit))), Boolean.FALSE);
    } else {
      return null;
    }
  }

  @Nullable
  public static LfsBlob openBlob(final CatFilterAccess repo,
      final RelativePath index, @NotNull final FileSource revision,
      @Nullable final DateFormat dateFormat) throws RepositoryException {
    return openBlob(repo, index, revision, formatterFor(dateFormat));
  }

  @Nullable
  public static LfsBlob openBlob(final CatFilterAccess repo,
      final RelativePath index, @NotNull final FileSource revision,
      @NotNull final PointerFormatter pointerFormatter) throws RepositoryException {
    return LfsBlob.open(repo, index, revision, pointerFormatter, PROPS.isSet());
  }

  @Nullable
  public static ContentSource readContent(@NotNull final RelativePath path,
      @NotNull final DateFormat dateFormat, @NotNull CatFilterAccess repo)
      throws RepositoryException {
    // The DateFormat must be non-null here, although formatterFor itself would accept null.
    return LfsBlob.resolve(path, formatterFor(dateFormat), repo, PROPS.isSet());
  }

  public static ConflictFileLoader create(@NotNull final RelativePath repo,
      final String filePath, final Path absPath,
      Path oldPath, final String fileName, final TextFileSupport kind)
      throws RepositoryException {

    // With repo and index null, plain files are always read raw, and a directory gives a null
    // batch, leaving content null.
    final ChangeBatch loadResult = loadContent(absPath, null, null, PointerFormatter.DEFAULT_FORMATTER);
    final ContentSource content = loadResult != null ? (ContentSource) loadResult.first : null;

    // This variant carries no FileInfo or TreeKey, and keeps the caller's oldPath rather than
    // reusing absPath.
    return new ConflictFileLoader(repo, filePath, absPath, oldPath, fileName, null, kind, content, null);
  }

  public static ConflictFileLoader create(@NotNull final RelativePath repo,
      final String filePath, final Path absPath,
      final String fileName, @Nullable final FileInfo info,
      final TextFileSupport kind, @NotNull final Repository7 repository, @Nullable final TreeKey rvRef,
      @Nullable final DateFormat dateFormat) throws RepositoryException {
    final RelativePath index = rvRef != null ? rvRef.getPath() : null;

    // Filtered reading applies here only when rvRef is non-null and TEXT_PROPS is set.
    final ChangeBatch loadResult = loadContent(absPath, repository.getCatFilterAccess(Integer.valueOf(2)), index, dateFormat);
    final ContentSource content = loadResult != null ? (ContentSource) loadResult.first : null;
    // Keeps info only for a file or symlink result; a directory result or a null batch discards
    // it.
    final FileInfo resolveInfo = loadResult != null && Boolean.TRUE.equals(loadResult.second) ? info : null;

    return new ConflictFileLoader(repo, filePath, absPath, absPath, fileName, resolveInfo, kind, content, rvRef);
  }

  public static ConflictFileLoader create(@NotNull final RelativePath repo,
      final String name, @NotNull final Path path,
      @NotNull final String key, final FileInfo info,
      @NotNull final TextFileSupport kind, @Nullable final ContentSource content, @Nullable final TreeKey files) {
    // Takes ready content without touching the disk; path is used as both path and oldPath.
    return new ConflictFileLoader(repo, name, path, path, key, info, kind, content, files);
  }

  @NotNull
  public static PointerFormatter formatterFor(@Nullable final DateFormat dateFormat) {
    // A null format keeps the default formatter; otherwise each commit is rendered lazily as a
    // text block by commitContent.
    if (dateFormat == null) {
      return PointerFormatter.DEFAULT_FORMATTER;
    } else {
      return l -> commitContent(l, dateFormat).createStream();
    }
  }

  private final RelativePath repo;

  private final String name;

  private final Path path;

  /**
   * Equal to path except when the first create overload supplies a separate value.
   */
  private final Path oldPath;

  private final ContentSource content;

  private final String fileName;

  /**
   * Null when the caller passed none or when loadContent did not report TRUE in second.
   */
  private final FileInfo info;

  private final TextFileSupport kind;

  /**
   * The TreeKey given as rvRef or files to create; null from the first overload.
   */
  private final TreeKey files;

  private ConflictFileLoader(@NotNull RelativePath repo, @NotNull String name, @NotNull Path path, @NotNull Path oldPath,
      @NotNull String fileName, @Nullable FileInfo info, @NotNull TextFileSupport kind,
      @Nullable ContentSource content, @Nullable TreeKey files) {
    this.repo = repo;
    this.name = name;
    this.path = path;
    this.oldPath = oldPath;
    this.content = content;
    this.fileName = fileName;
    this.info = info;
    this.kind = kind;
    this.files = files;
  }

  public RelativePath getRepo() {
    return repo;
  }

  public String getName() {
    return name;
  }

  public String getFileName() {
    return fileName;
  }

  public ContentSource getContent() {
    return content;
  }

  public TextFileSupport getKind() {
    return kind;
  }

  @Nullable
  public FileInfo getInfo() {
    return info;
  }

  public Path getPath() {
    return path;
  }

  public Path getOldPath() {
    return oldPath;
  }

  @Nullable
  public TreeKey getFiles() {
    return files;
  }

  @NotNull
  private static ByteContent commitContent(@NotNull final Commit2 commit, @Nullable final DateFormat dateFormat) {
    // With no format, the content is only the hex commit id; formatterFor never reaches this
    // because it handles null itself.
    if (dateFormat == null) {
      return new ByteContent(commit.getId().toHexString().getBytes(StandardCharsets.UTF_8));
    }

    final StringBuilder sb = new StringBuilder(1000);
    sb.append("ID       : ");
    sb.append(commit.getId().toHexString());
    sb.append("\n\n");

    final CommandArgs author = commit.getAuthor();
    if (author != null) {
      appendPerson(author, "Author   : ", dateFormat, sb);
    }

    final CommandArgs committer = commit.getCommitter();
    // The committer block is written only when it differs from the author, so a commit authored
    // and committed by the same person shows one block.
    if (committer != null && !Objects.equals(author, committer)) {
      appendPerson(committer, "Committer: ", dateFormat, sb);
    }

    sb.append("Message:\n");
    sb.append(commit.getMessage());

    return new ByteContent(sb.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void appendPerson(final CommandArgs person, final String prefix,
      final DateFormat dateFormat, final StringBuilder sb) {
    sb.append(prefix);
    sb.append(person.getName());
    sb.append(" ");
    sb.append("<");
    sb.append(person.getEmail());
    sb.append(">");
    sb.append("\n");
    // Indents the date line by the prefix length so it lines up under the name; both prefixes are
    // 11 characters, giving 11 spaces.
    for (int i = 0; i < prefix.length(); i++) {
      sb.append(" ");
    }
    sb.append(dateFormat.format(person.getDate()));
    sb.append("\n\n");
  }
}
