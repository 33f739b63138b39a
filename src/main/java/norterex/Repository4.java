package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A repository location together with its lazily opened session.
 */
public class Repository4
{
	private static final Logger log = LoggerFactory.getLogger("deepgit.repository");

	private final Path path;
	private final Repository4Listener listener;
	private final @NotNull OpenMode2 settings;

	private final Path gitDir;
	private final Path workTree;
	private final FileSystemAccess config;

	private @Nullable Repository6 session;

	public static Repository4 create(@NotNull Path path, @NotNull Repository4Listener listener,
											  @NotNull FileSystemAccess config, @Nullable Path workTree,
											  @Nullable Path gitDir,
											  @NotNull OpenMode2 settings)
	{
		return new Repository4(path, listener, config, gitDir, workTree, settings);
	}

	@NotNull
	public static FileSystemAccess defaultConfig()
	{
		FileSystemAccess config = FileSystemAccess.create(null, null);

		return config;
	}

	private Repository4(@NotNull Path path, @NotNull Repository4Listener listener, @NotNull FileSystemAccess config,
						@Nullable Path gitDir, @Nullable Path workTree, @NotNull OpenMode2 settings)
	{
		this.path = path;
		this.listener = listener;
		this.settings = settings;

		this.gitDir = gitDir;
		this.workTree = workTree;
		this.config = config;
	}

	/** Closes the open session, if any. */
	public synchronized void close()
	{
		if (session != null) {
			session.close();
			session = null;
		}
	}

	public void checkValid() throws RepositoryException
	{
		if (!isValid()) {
			log.error(() -> "Repository '" + path + "' is not valid.", new Exception());
			throw new RepositoryException("Repository '" + path + "' is not valid.");
		}
	}

	/**
	 * @return the session, opened on first use.
	 */
	public synchronized @NotNull Repository6 getSession() throws RepositoryException
	{
		Check.check(workTree);

		try {
			if (session == null) {
				session = Repository6.openWithPolicy(gitDir, workTree, config, settings);
			}
			return session;
		} catch (IllegalArgumentException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Tries to resolve HEAD.
	 *
	 * @return the commit implied by HEAD, or null if the resolution failed
	 */
	public @Nullable CommitId resolveHead() throws RepositoryException
	{
		Check.check(workTree);
		return resolveRef(BranchRef2.HEAD);
	}

	/** Returns the current commit that results from resolving HEAD. */
	public @NotNull CommitId getHead() throws RepositoryException
	{
		Check.check(workTree);

		CommitId result = resolveHead();
		if (result == null) {
			throw new RepositoryException("Could not resolve HEAD.");
		}
		return result;
	}

	public @NotNull Commit2 getCommitInfo(@NotNull CommitId commitId) throws RepositoryException
	{
		Check.check(workTree);

		return getSession().readTree(commitId);
	}

	/**
	 * Notifies the listener that this repository has changed.
	 */
	public final void fireRepositoryChanged()
	{
		listener.repositoryChanged(this);
	}

	/**
	 * @return whether repository corresponds to a defined git repository
	 */
	private boolean isValid()
	{
		return workTree != null && Repository6.isValidLayout(gitDir, workTree, config);
	}

	/**
	 * Tries to resolve the given commit-ish to a commit.
	 *
	 * @param ref the reference to resolve
	 *
	 * @return the matching commit, or <code>null</code> if the given reference could not be resolved.
	 */
	private @Nullable CommitId resolveRef(@NotNull Commitish ref) throws RepositoryException
	{
		Check.check(workTree);

		CommitId result;
		if (ref instanceof CommitIdRef) {
			result = ((CommitIdRef)ref).getCommitId();
		}
		else {
			result = resolveRefName(((BranchRef2)ref).getName());
		}
		return result;
	}

	/**
	 * Tries to resolve the given reference name to a commit.
	 *
	 * @param refName the reference name to resolve
	 *
	 * @return the matching commit, or <code>null</code> if the given reference could not be resolved.
	 */
	private @Nullable CommitId resolveRefName(@NotNull String refName) throws RepositoryException
	{
		return getSession().resolveRevision(BranchRef2.of(refName));
	}
}
