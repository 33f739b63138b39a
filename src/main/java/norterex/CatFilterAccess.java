/*
 * Reads file contents from the Git index, a commit tree or the working tree, and optionally runs
 * them through the external smudge or clean command that the file's filter attribute names.
 * Repository reads go through Repository6.readObject into filterWithCache, which either replays
 * bytes cached for the same path, source and object id or calls runFilter. runFilter gets a
 * FilterPipe from createFilterPipe, gives the consumer the command's output and, when caching,
 * tees that output into a bounded buffer. The cache exists only when a cacheSize is given and
 * holds the newest entry first.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Access to fire Filter-Pipes. Adds caching for Filter-Pipe results. */
public class CatFilterAccess extends RepositoryHolder {
	/**
	 * Also used by FilterPipe to log a filter command's stderr output.
	 */
	static final Logger LOG = LoggerFactory.getLogger("norterex.filter");
	/**
	 * Read once when the class loads; when false, every read hands unfiltered bytes to the
	 * consumer, whatever the caller's filter flag says.
	 */
	private static final boolean applyFilters = Settings.getBoolean("core.cat.applyFilters", true);
	/**
	 * Its default value sets the capacity of the buffer that captures filter output for the cache;
	 * output that overflows it is not cached.
	 */
	private static final PropDescBase filterProps = new CatPropertyDefaults();

	/**
	 * Passed to each FilterPipe as the size of its PipeBuffer.
	 */
	static final int internalFilterPipeSize = Settings.getInt("core.cat.internalFilterPipeSize", 1024, 100 * 1024 * 1024, 64 * 1024);

	/**
	 * A non-null value turns caching on and is the maximum number of cached entries.
	 */
	private final @Nullable Integer cacheSize;
	/**
	 * Holds ScanResult entries, newest at index 0; created only when cacheSize is non-null.
	 */
	private final @Nullable List cache;

	/**
	 * When null, reading any file that has a configured filter command throws in createFilterPipe.
	 */
	private final @Nullable GitExecutable gitExecutable;
	/**
	 * Opens a separate Config2 for a path in getFileVersions and getStagedFileInfo; those methods
	 * always close it in a finally block.
	 */
	private final @NotNull WorkspaceStore indexProvider;
	private final @NotNull Executor executor;
	private final @NotNull CancelToken monitor;

	public static @NotNull IndexEntry requireIndexEntry(final RelativePath filePath, final IndexStage stage, final Config2 config) throws RepositoryException {
		final IndexEntry entry = getIndexEntry(filePath, stage, config);
		if (entry == null) {
			throw new RepositoryException("Index doesn't contain file " + RelativePath.resolveIn(config.getWorkTree(), filePath) + " at stage '" + stage + "'");
		}
		return entry;
	}

	/**
	 * For INDEX the result comes from the NORMAL stage entry; for HEAD, null is returned when
	 * there is no commit. Other sources are looked up in their commit's tree, where the root is
	 * always DIRECTORY. Lookup failures inside the try blocks give null, not an exception.
	 */
	public static @Nullable FileState getStatus(final @NotNull RelativePath filePath, final @NotNull FileSource source, final @NotNull Config2 config) throws RepositoryException {
		try {
			if (source == FileSource.INDEX) {
				final IndexEntry entry = getIndexEntry(filePath, IndexStage.NORMAL, config);
				return entry != null ? toFileState(entry.getFileMode()) : null;
			}
			if (source == FileSource.HEAD) {
				final IndexEntry entry = findIndexEntry(filePath, config);
				if (source.getCommitId(config) == null) {
					return null;
				}
			}
		} catch (final RepositoryException e) {
			return null;
		}

		final CommitId commitId = Check.notNull(source.getCommitId(config));
		if (filePath.isRoot()) {
			return FileState.DIRECTORY;
		}
		try {
			final TreeEntry lookupResult = config.getRepository().lookupEntry(filePath, false, config.getRepository().readCommit(commitId).getTreeId(), true);
			// A tree entry without an object id counts as absent.
			if (lookupResult == null || lookupResult.getId() == null) {
				return null;
			}
			return toFileState(lookupResult.getMode());
		} catch (final RepositoryException e) {
			return null;
		}
	}

	/**
	 * Same mapping as the INDEX branch of getStatus, but for any stage.
	 */
	public static @Nullable FileState getIndexFileState(final @NotNull RelativePath filePath, final @NotNull IndexStage stage, final @NotNull Config2 config) {
		try {
			final IndexEntry entry = getIndexEntry(filePath, stage, config);
			return entry != null ? toFileState(entry.getFileMode()) : null;
		} catch (final RepositoryException e) {
			return null;
		}
	}

	/**
	 * Returns null when the configuration has no index.
	 */
	public static @Nullable IndexEntry getIndexEntry(final RelativePath filePath, final IndexStage stage, final Config2 config) throws ConfigurationException {
		final IndexSnapshotHolder index = config.getIndex();
		return index != null ? index.getSnapshot(false).getEntry(filePath, stage) : null;
	}

	public CatFilterAccess(
			final @NotNull Config2 config,
			final @Nullable Integer cacheSize,
			final @Nullable GitExecutable gitExecutable,
			final @NotNull WorkspaceStore indexProvider,
			final @NotNull Executor executor,
			final @NotNull CancelToken monitor) {
		super(config);

		this.cacheSize = cacheSize;
		this.cache = this.cacheSize != null ? new ArrayList() : null;
		this.gitExecutable = gitExecutable;
		this.indexProvider = indexProvider;
		this.executor = executor;
		this.monitor = monitor;
	}

	public Config2 getRepository() throws ConfigurationException {
		return getConfig();
	}

	/**
	 * True for regular files, executables, symlinks and gitlinks, because toFileState maps all of
	 * them to FILE or GITLINK; directories and missing paths give false.
	 */
	public boolean isFiltered(final RelativePath filePath, final FileSource source) throws RepositoryException {
		final FileState fileState = getFileState(filePath, source);
		return fileState==FileState.FILE || fileState==FileState.GITLINK;
	}

	public @Nullable CommitId getObjectId(final @NotNull RelativePath filePath, final @NotNull IndexStage stage) throws ConfigurationException {
		final IndexEntry entry = getIndexEntry(filePath, stage, getConfig());
		return entry != null ? entry.getObjectId() : null;
	}

	public @NotNull FileModeType getIndexFileMode(final RelativePath filePath, final IndexStage stage) throws RepositoryException {
		return requireIndexEntry(filePath, stage, getConfig()).getFileMode();
	}

	/**
	 * A missing index entry makes requireIndexEntry throw, and the catch turns that into null. For
	 * commit sources the root path also gives null, because lookupFileMode returns null for it.
	 */
	public @Nullable FileModeType getFileMode(final @NotNull RelativePath filePath, final @NotNull FileSource source) {
		try {
			final Config2 config = getConfig();

			if (source == FileSource.INDEX) {
				return getIndexFileMode(filePath, IndexStage.NORMAL);
			} else {
				final CommitId commitId = source.getCommitId(config);
				return commitId != null ? lookupFileMode(filePath, commitId) : null;
			}
		} catch (final RepositoryException e) {
			return null;
		}
	}

	public @Nullable FileState getFileState(final @NotNull RelativePath filePath, final @NotNull FileSource source) throws RepositoryException {
		return getStatus(filePath, source, getConfig());
	}

	/** Retrieves the filtered contents for the current file. */
	public @Nullable Object readWithFilter(final RelativePath filePath, final FileSource source, final boolean filter, final StreamConsumer consumer) throws RepositoryException {
		// Returns whatever the consumer returns. Gitlinks skip filtering entirely, and directories
		// in a commit tree are rejected with the same message as missing paths.
		final Config2 config = getConfig();
		if (source == FileSource.INDEX) {
			final IndexEntry entry = requireIndexEntry(filePath, IndexStage.NORMAL, config);
			final CommitId entryId = entry.getObjectId();

			if (toFileState(entry.getFileMode()) == FileState.GITLINK) {
				/* GITLINKs are filtered into the text of their commit id. */
				return consumer.consume(new ByteArrayInputStream(entryId.toHexString().getBytes(StandardCharsets.UTF_8)));
			} else {
				// The cache key is the path, the INDEX source and the blob id, so an unchanged
				// blob is filtered only once while it stays cached.
				return Repository6.readObject(config.getRepository(), entry.getObjectId(), inputStream -> filterWithCache(inputStream, filePath, source, entryId, filter, consumer));
			}
		} else {
			final CommitId commitId = source.getCommitId(config);
			if (commitId == null) {
				throw new RepositoryException("tree " + source.getName() + " not found");
			}
			// The result pairs the entry's object id (first) with its file mode (second).
			final ChangeBatch data = Repository6.lookupTreeEntry(filePath, config.getRepository().readCommit(commitId).getTreeId(), config.getRepository());
			if (data == null) {
				throw new RepositoryException("File '" + filePath + "' not found in commit tree " + commitId);
			} else {
				final FileState fileState = toFileState((FileModeType) data.second);
				final CommitId entryId = (CommitId) data.first;
				if (fileState == FileState.GITLINK) {
					/* GITLINKs are filtered into the text of their commit id. */
					return consumer.consume(new ByteArrayInputStream(entryId.toHexString().getBytes(StandardCharsets.UTF_8)));
				} else if (fileState == FileState.DIRECTORY) {
					throw new RepositoryException("File '" + filePath + "' not found in commit tree " + commitId);
				} else {
					return Repository6.readObject(config.getRepository(), entryId, inputStream -> filterWithCache(inputStream, filePath, source, entryId, filter, consumer));
				}
			}
		}
	}

	/**
	 * Retrieves the filtered contents of the file in the Git Index. Always treats
	 * the stream as binary data. The supplied boolean is used to determine if
	 * filters shall be applied.
	 */
	public @Nullable Object readIndexFile(final RelativePath filePath, final IndexStage stage, final boolean filter, final @NotNull StreamConsumer consumer) throws RepositoryException {
		final Config2 config = getConfig();

		// Only FILE entries (regular, executable or symlink) are accepted, for any stage. The
		// cache key always uses INDEX as source, so stages share an entry only when their blob ids
		// match.
		final IndexEntry entry = requireIndexEntry(filePath, stage, config);
		if (toFileState(entry.getFileMode()) == FileState.FILE) {
			final CommitId commitId = entry.getObjectId();
			return Repository6.readObject(config.getRepository(), commitId, inputStream -> filterWithCache(inputStream, filePath, FileSource.INDEX, commitId, filter, consumer));
		} else {
			throw new RepositoryException("Path '" + filePath + "' does not point to a file in Index.");
		}
	}

	/**
	 * Retrieves the filtered contents of the file in the Git Index from the
	 * working directory directly. Always treats the stream as binary data. The
	 * supplied boolean is used to determine if filters shall be applied.
	 */
	public @Nullable Object readWorkingFile(final Path absoluteFilePath, final RelativePath filePath, final boolean filter, final StreamConsumer consumer) throws RepositoryException {
		// The stream is closed by try-with-resources once the consumer has returned.
		try (InputStream inputStream = Files.newInputStream(absoluteFilePath)) {
			// The unfiltered path hands the raw working-tree bytes straight to the consumer.
			if (!filter || !applyFilters) {
				return consumer.consume(inputStream);
			} else {
				final Config2 config = getConfig();

				/* Not cached. */
				final byte[] filteredBlob = (byte[]) runFilter(inputStream, filePath, FileSource.INDEX, null, "clean", StreamUtils::readBytes, config, gitExecutable, executor, monitor);

				final ByteArrayInputStream caughtStream = new ByteArrayInputStream(filteredBlob);
				return runFilter(caughtStream, filePath, FileSource.INDEX, null, "smudge", consumer, config, gitExecutable, executor, monitor);
			}
		} catch (final IOException e) {
			throw new RepositoryException(e);
		}
	}

	/** Checks whether a file is in a {@link IndexStage}. */
	public boolean hasIndexEntry(final RelativePath filePath, final IndexStage stage) throws ConfigurationException {
		return getIndexEntry(filePath, stage, getConfig()) != null;
	}

	public boolean hasConflict(final RelativePath filePath) throws ConfigurationException {
		// Any entry in stages BASE, OURS or THEIRS means the path is in a merge conflict; the
		// NORMAL stage is not checked.
		return hasIndexEntry(filePath, IndexStage.BASE) || hasIndexEntry(filePath, IndexStage.OURS) || hasIndexEntry(filePath, IndexStage.THEIRS);
	}

	/**
	 * Reads the unfiltered content as an object id and pairs the commit info from the repository
	 * at the file's location with that id. The first element is null when that location is not a
	 * Git repository or lacks the object. Both are null when no id is read.
	 */
	public @NotNull ChangeBatch getFileVersions(final @NotNull RelativePath filePath, final @NotNull FileSource source) throws RepositoryException {
		final CommitId commitId = hashFilteredContent(filePath, source);
		if (commitId == null) {
			return new ChangeBatch(null, null);
		}

		final Config2 config = getConfig();
		final OpenMode2 accessPolicy = config.getRepository().getAccessPolicy();

		final Path normalized = RelativePath.resolveIn(config.getWorkTree(), filePath);
		final Config2 snapshotConf = indexProvider.openConfig(normalized, accessPolicy);

		try {
			if (!snapshotConf.isGitRepository()) {
				/* No Original Snapshot available. */
				return new ChangeBatch(null, commitId);
			} else {
				if (snapshotConf.hasObject(commitId)) {
					return new ChangeBatch(snapshotConf.getCommitInfo(commitId), commitId);
				} else {
					return new ChangeBatch(null, commitId);
				}
			}
		} finally {
			snapshotConf.closeRepository();
		}
	}

	public @Nullable CommitId hashFilteredContent(final @NotNull RelativePath filePath, final @NotNull FileSource source) throws RepositoryException {
		// filter is false, so the raw bytes are decoded as UTF-8 and parsed as one id; for a
		// gitlink the content is its hex commit id, so the id comes back unchanged.
		return (CommitId) readWithFilter(filePath, source, false, StreamFunctions.wrap(inStream ->

				getIdFactory().parseId(
						new String(
								StreamUtils.readBytes(inStream),
								StandardCharsets.UTF_8))));
	}

	/**
	 * Returns the commit info for the HEAD of the repository found at the file's location, or null
	 * when that location is not a repository or has no HEAD.
	 */
	public @Nullable Commit2 getStagedFileInfo(final @NotNull RelativePath filePath) throws RepositoryException {
		final Config2 config = getConfig();
		final OpenMode2 accessPolicy = config.getRepository().getAccessPolicy();

		final Path normalized = RelativePath.resolveIn(config.getWorkTree(), filePath);
		final Config2 snapshotConf = indexProvider.openConfig(normalized, accessPolicy);

		try {
			if (!snapshotConf.isGitRepository()) {
				/* No Original Snapshot available. */
				return null;
			} else {
				final CommitId headId = snapshotConf.resolveHeadId();
				if (headId == null) {
					return null;
				} else {
					return snapshotConf.getCommitInfo(headId);
				}
			}
		} finally {
			snapshotConf.closeRepository();
		}
	}

	/**
	 * The cache is searched linearly and the first entry matching path, source and id is replayed.
	 * A hit does not move the entry, so eviction goes by insertion age. On a miss, the callback
	 * puts new bytes first and trims from the end: with cacheSize 2 and [B, A], adding C gives [C,
	 * B, A] and then [C, B].
	 */
	private Object filterWithCache(final InputStream inputStream, final RelativePath filePath, final FileSource source, final @NotNull CommitId commitId, final boolean filter, final StreamConsumer consumer) throws RepositoryException {
		if (filter && applyFilters) {
			if (cache != null) {
				for (final ScanResult res : (List<ScanResult>) cache) {
					if (Objects.equals(res.path, filePath)
							&& Objects.equals(res.source, source)
							&& Objects.equals(res.commit, commitId)) {
						return consumer.consume(new ByteArrayInputStream(Check.notNull((byte[]) res.content)));
					}
				}
			}

			final Consumer cacheCallback = cache != null ? bytes -> {
				cache.addFirst(new ScanResult(filePath, source, commitId, bytes));

				/* Drop oldest */
				final int cacheLimit = Check.notNull(cacheSize).intValue();
				while (cache.size() > cacheLimit) {
					cache.removeLast();
				}
			} : null;

			// runFilter calls the callback only after the command's complete output fits in the
			// capture buffer.
			return runFilter(inputStream, filePath, source, cacheCallback, "smudge", consumer, getConfig(), gitExecutable, executor, monitor);
		} else {
			// With filtering off, the blob stream is passed on unchanged and nothing is cached.
			return consumer.consume(inputStream);
		}
	}

	/**
	 * Unlike getStatus, the root path yields null here rather than a directory state.
	 */
	private @Nullable FileModeType lookupFileMode(final RelativePath filePath, final CommitId commitId) throws ObjectReadException, ConfigurationException {
		if (filePath.isRoot()) {
			return null;
		}
		final Config2 config = getConfig();
		final TreeEntry lookupResult = config.getRepository().lookupEntry(filePath, false, config.getRepository().readCommit(commitId).getTreeId(), true);
		final CommitId objectId = lookupResult != null ? lookupResult.getId() : null;
		return objectId != null ? lookupResult.getMode() : null;
	}

	private static Object runFilter(final InputStream inputStream,
			final RelativePath filePath,
			final FileSource source,
			final @Nullable Consumer cacheHandler,
			final String command,
			final StreamConsumer consumer,
			final Config2 config,
			final @Nullable GitExecutable gitExecutable,
			final Executor executor,
			final CancelToken monitor) throws RepositoryException {
		// Cancellation is checked before the filter attributes are resolved and again before the
		// command starts.
		GraphException.checkCancelled(monitor);

		final FilterPipe filterPipe = createFilterPipe(filePath, source, command, config, gitExecutable, executor, monitor);
		// No filter attribute, or no configured command, means the data passes through unfiltered.
		if (filterPipe == null) {
			return consumer.consume(inputStream);
		} else {
			// The consumer learns the filter name before it reads any data.
			if (consumer instanceof FilterAwareConsumer) {
				((FilterAwareConsumer) consumer).setFilterName(filterPipe.filterName);
			}

			GraphException.checkCancelled(monitor);
			try (final InputStream replInputStream = filterPipe.wrapStream(inputStream)) {
				// Output is captured only when a cache callback exists; the tee copies every byte
				// the consumer reads into the buffer.
				final BoundedByteArrayStream filteredData = cacheHandler != null ? new BoundedByteArrayStream(filterProps.getDefault()) : null;

				final InputStream filterStream = filteredData != null ? new TeeInputStream(replInputStream, filteredData) : replInputStream;

				final Object result = consumer.consume(filterStream);

				// The consumer may stop reading early, so the remaining output is drained into the
				// buffer to make the cached bytes complete. Draining stops on overflow or abort,
				// and either case skips caching.
				if (filteredData != null) {
					final byte[] buffer = new byte[64 * 1024];
					while (!filteredData.hasOverflowed() && !filterPipe.aborted && filterStream.read(buffer) >= 0) {
						/* Keep reading until aborted or overflowed. */
					}
					if (!filteredData.hasOverflowed() && !filterPipe.aborted) {
						cacheHandler.accept(filteredData.toByteArray());
					}
				}
				// Tells close that a GraphException stored by the command thread can be ignored.
				filterPipe.markFinished();
				return result;
			} catch (final RepositoryException e) {
				// The failure is recorded so that close can rethrow or attach it. close runs
				// afterwards in finally, and an exception it throws propagates instead of the one
				// thrown here.
				filterPipe.setFailure(e);
				throw e;
			} catch (IOException | RuntimeException | Error e) {
				filterPipe.setFailure(e);
				throw new RepositoryException(e);
			} finally {
				filterPipe.close();
			}
		}
	}

	/**
	 * Attributes are read from the index for INDEX, from the HEAD commit for HEAD, and from the
	 * source's ref otherwise. The command comes from the config key filter.<name>.<command>. A
	 * missing command is logged and gives null (unfiltered), but a missing Git executable throws.
	 */
	private static @Nullable FilterPipe createFilterPipe(
			final RelativePath filePath,
			final FileSource source,
			final String command,
			final Config2 config,
			final @Nullable GitExecutable gitExecutable,
			final Executor executor,
			final CancelToken monitor) throws RepositoryException {
		final FilterResolver filterResolver;
		if (source == FileSource.INDEX) {
			filterResolver = FilterResolver.resolve(filePath, config);
		} else if (source == FileSource.HEAD) {
			filterResolver = FilterResolver.resolve(filePath, config.resolveHeadId(), config);
		} else {
			filterResolver = FilterResolver.resolve(filePath, source.getRef(), config);
		}

		final AttributeCollector filterAttributes;
		try {
			filterAttributes = filterResolver.find(filePath);
		} catch (final IOException e) {
			throw new RepositoryException(e);
		}
		final String filterName = filterAttributes.filterName;
		if (filterName == null) {
			return null;
		}

		final String commandTemplate = config.getConfig().getString("filter", filterName, command);

		if (commandTemplate == null) {
			LOG.warn(filePath + ": createFilterPipe: commandTemplate == null");
			LOG.error("Filter '" + filterName + "/" + command + "' is not configured.");
			return null;
		}

		if(gitExecutable == null) {
			throw new RepositoryException("Can't create filter-pipe without Git-executable");
		}

		final List tokens = CommandTokenizer.tokenize(commandTemplate, filePath);

		if (LOG.isDebugEnabled()) {
			LOG.debug(filePath + ": createFilterPipe: commandTemplate=" + commandTemplate);
			LOG.debug(filePath + ": createFilterPipe: tokens=" + tokens);
		}

		final Path workTree = config.getWorkTree();
		try {
			return new FilterPipe(workTree, filePath, tokens, executor, gitExecutable, filterName, monitor);
		} catch (final IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Symlinks count as FILE, so they are filtered like regular files. Modes other than the five
	 * listed give null.
	 */
	private static @Nullable FileState toFileState(final FileModeType fileMode) {
		if (fileMode == FileModeType.REGULAR_FILE
				|| fileMode == FileModeType.EXECUTABLE_FILE
				|| fileMode == FileModeType.SYMLINK) {
			return FileState.FILE;
		} else if (fileMode == FileModeType.GITLINK) {
			return FileState.GITLINK;
		} else if (fileMode == FileModeType.TREE) {
			return FileState.DIRECTORY;
		}
		return null;
	}

	private static @Nullable IndexEntry findIndexEntry(final RelativePath filePath, final Config2 config) throws ConfigurationException {
		final IndexSnapshotHolder index = config.getIndex();
		// Returns null when the configuration has no index.
		return index != null ? index.getSnapshot(false).findEntry(filePath) : null;
	}

}
