/*
 * Filter node for a commit, created through three factories that differ only in the topLevel and
 * withFilter flags. accepts requires a revision that CommitFilters supports. With withFilter it
 * also requires a remote branch and remotes at the repository root. load hands SmartLinkCopier a
 * lambda that builds the filter from that revision, both flags and the root, and shows messages
 * through the context.
 */
package norterex;

import com.miratra.norterex.AppContext;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public final class CommitFilterNode extends FilterNode<Commit>
{
	private final boolean topLevel;
	private final boolean withFilter;

	public static Action2 createTopLevel( @NotNull Commit commit, @NotNull Repository3 repository, @NotNull AppContext settings )
	{
		return new CommitFilterNode( commit, true, false, repository, settings );
	}

	public static Action2 create( @NotNull Commit commit, @NotNull Repository3 repository, @NotNull AppContext settings )
	{
		return new CommitFilterNode( commit, false, false, repository, settings );
	}

	public static Action2 createWithFilter( @NotNull Commit commit, @NotNull Repository3 repository, @NotNull AppContext settings )
	{
		return new CommitFilterNode( commit, false, true, repository, settings );
	}

	private CommitFilterNode( @NotNull Commit commit, boolean topLevel, boolean withFilter, @NotNull Repository3 repository, @NotNull AppContext settings )
	{
		super( commit, repository, settings );
		this.topLevel = topLevel;
		this.withFilter = withFilter;

		// Runs after both flags are assigned, so anything it triggers already sees them.
		init();
	}

	@Override
	protected boolean isFilterable()
	{
		return true;
	}

	@Override
	protected boolean accepts( @NotNull Commit commit )
	{
		// Example: with withFilter set, a commit lacking a remote branch, or in a repository
		// without remotes, is rejected even if its revision is supported.
		return CommitFilters.isSupported( getRevision( commit ) )
			&& !(withFilter && (commit.getRemoteBranch() == null || !SmartLink.hasRemotes( commit.getRepository().getRoot() )));
	}

	@Override
	protected void load( @NotNull Commit commit )
	{
		SmartLinkCopier.copy(
			withFilter,
			context.getShell(),
			context.getWindow(),
			settings.getConfiguration(),
			value -> CommitFilters.createFilter( getRevision( commit ), topLevel, withFilter, commit.getRepository().getRoot(), value ),
			(Consumer<String>)message -> context.showMessage( message ) );
	}

	private @NotNull Revision getRevision( @NotNull Commit commit )
	{
		// The revision is always requested with true, so accepts and load work on the same kind of
		// revision.
		return commit.getRevision( true );
	}
}
