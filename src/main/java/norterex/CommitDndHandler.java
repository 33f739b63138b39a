/*
 * Lets a single commit row in a table be dragged and dropped either to move it next to another
 * commit or to squash it into one. createPreview clears subject and message, and it records the
 * commit's move restriction as subject. canDrag and canDropMoveSquash resolve the drop through
 * MoveSquashSupport and store its text in message, which callers read through getSubject and
 * getMessage. moveCommit and moveAndSquashCommit resolve the target again and pass source and
 * target to repository.moveCommit.
 */
package norterex;

import java.util.List;

import org.eclipse.swt.widgets.Table;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class CommitDndHandler implements TableDragDelegate, CommitDropHandler
{
	private final Repository2 repository;

	/**
	 * Set only by createPreview, when the one dragged commit has a move restriction; reset to null
	 * at the start of each preview.
	 */
	@Nullable
	private String subject;

	/**
	 * Text from the latest canDrag or canDropMoveSquash resolution; the drop methods never clear
	 * it.
	 */
	@Nullable
	private String message;

	public CommitDndHandler( @NotNull Repository2 repository )
	{
		this.repository = repository;
	}

	@Override
	public boolean isDraggable( Table table, int index )
	{
		return true;
	}

	@Override
	public @NotNull DragPreview createPreview( List selection, int localIndex )
	{
		this.subject = null;
		this.message = null;

		// Any selection other than exactly one row gets an empty preview, with subject left null.
		if( selection.size() != 1 )
		{
			return DragPreview.EMPTY;
		}

		else
		{
			final CommitEntry commit = toCommit( selection.getFirst() );
			if( commit == null )
			{
				return DragPreview.EMPTY;
			}
			else
			{
				// A non-null restriction means the commit may not move, so its text is kept as
				// subject and the preview stays empty.
				final String subject = commit.getMoveRestriction();
				if( subject != null )
				{
					this.subject = subject;
					return DragPreview.EMPTY;
				}
				else
				{
					return DragPreview.of( selection );
				}
			}
		}
	}

	@Override
	public @Nullable DragTransferHandler findTransferHandler()
	{
		return null;
	}

	@Override
	public boolean canDrag( @NotNull List selection, int localIndex )
	{
		// first is the resolved target, null when the drop is refused; third is the text kept for
		// getMessage.
		final ExecResult<CommitEntry, Boolean, String> result = resolveMoveDrop( selection, localIndex );
		message = result.third;
		return result.first != null;
	}

	@Override
	public void moveCommit( @NotNull List selection, int localIndex )
	{
		// The same single-commit rule as createPreview; any other selection is ignored without
		// feedback.
		if( selection.size() != 1 )
		{
			return;
		}

		CommitEntry source = toCommit( selection.getFirst() );
		if( source == null )
		{
			return;
		}

		// Resolved again from the index passed now rather than from any earlier canDrag result.
		final ExecResult<CommitEntry, Boolean, String> result = resolveMoveDrop( selection, localIndex );
		final CommitEntry target = result.first;
		if( target == null )
		{
			return;
		}

		// second decides whether the source lands before the target; squash is passed as false.
		final boolean insertBefore = Check.notNull( result.second );
		repository.moveCommit( source, target, insertBefore, false, new TaskLabel( "Move Commit" ) );
	}

	@Override
	public boolean canDropMoveSquash( @NotNull List selection, int sourceLocalIndex, int targetLocalIndex )
	{
		// Refuses before resolving anything, so message keeps its previous value.
		if( !repository.canSquash() )
		{
			return false;
		}

		final ChangeBatch<CommitEntry, String> result = resolveSquashDrop( selection, sourceLocalIndex );
		final CommitEntry target = result.first;
		message = result.second;
		return target != null;
	}

	@Override
	public void moveAndSquashCommit( @NotNull List selection, int sourceLocalIndex, int targetLocalIndex )
	{
		if( selection.size() != 1 )
		{
			return;
		}

		CommitEntry source = toCommit( selection.getFirst() );
		if( source == null )
		{
			return;
		}

		final ChangeBatch<CommitEntry, String> result = resolveSquashDrop( selection, sourceLocalIndex );
		final CommitEntry target = result.first;
		if( target == null )
		{
			return;
		}

		// A squash always inserts before the target, with the squash flag set to true.
		repository.moveCommit( source, target, true, true, new TaskLabel( "Move and Squash Commit" ) );
	}

	public @Nullable String getSubject()
	{
		return subject;
	}

	public @Nullable String getMessage()
	{
		return message;
	}

	@NotNull
	private ExecResult<CommitEntry, Boolean, String> resolveMoveDrop( @NotNull List selection, int localIndex )
	{
		final RepositoryContext context = repository.getContext();
		// The commit at localIndex is cast to CommitEntry and compared against the selection
		// through a CommitLookup over the same context.
		return MoveSquashSupport.resolveMove(
			selection,
			(CommitEntry)context.getCommitAt( localIndex ),
			new CommitLookup( context ) );
	}

	@NotNull
	private ChangeBatch<CommitEntry, String> resolveSquashDrop( @NotNull List selection, int localIndex )
	{
		final RepositoryContext context = repository.getContext();
		return MoveSquashSupport.resolveSquash(
			selection,
			(CommitEntry)context.getCommitAt( localIndex ),
			new CommitLookup( context ) );
	}

	@Nullable
	static CommitEntry toCommit( Object model )
	{
		// A row may hold an AbstractImageProvider; it is unwrapped to its owner, only one level
		// deep, and any other type yields null.
		if( model instanceof AbstractImageProvider )
		{
			model = ((AbstractImageProvider)model).getOwner();
		}
		return model instanceof CommitEntry ? (CommitEntry)model : null;
	}
}
