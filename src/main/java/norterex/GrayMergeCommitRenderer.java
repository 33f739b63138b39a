/*
 * Wraps another color scheme, adjusting edge styles after it paints and optionally graying merge
 * commits. paintRows dims edges whose source links to or marks its target. It highlights edges
 * into a commit with a branch status when the strong-line condition holds and the source, or any
 * node in the list, also has a status. getHighlightColor returns gray for merge commits when the
 * merge-gray option is on.
 */
package norterex;

import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GrayMergeCommitRenderer extends DelegatingScheme
{
  private final static boolean mergeGrayEnabled;

  private final GraphColorScheme grayRenderer;
  private final boolean showMergeGray;

  public GrayMergeCommitRenderer( @NotNull final ColorScheme3 colorScheme3, @NotNull final ColorLookup colorLookup )
  {
    super( colorScheme3 );
    this.grayRenderer = new GraphColorScheme( colorLookup );
    this.showMergeGray = new StrongLineCondition( colorLookup ).isStrongLine();
  }

  @Override
  public void paintRows( final GraphEdge graphEdge, final List list, final boolean b, final boolean b2, final EdgeStyle edgeStyle )
  {
    super.paintRows( graphEdge, list, b, b2, edgeStyle );

    final CommitEntry workingCommit = (CommitEntry)graphEdge.getFrom().getCommit();
    final CommitEntry tipCommit = (CommitEntry)graphEdge.getTo().getCommit();

    // Dimming is applied before, and independently of, the highlight checks below.
    if( workingCommit.hasLink( tipCommit ) || workingCommit.isMarked( tipCommit ) )
    {
      edgeStyle.setDimmed( true );
    }
    if( !hasBranchColor( tipCommit ) )
    {
      return;
    }
    if( hasBranchColor( workingCommit ) && showMergeGray )
    {
      edgeStyle.setHighlighted( true );
      return;
    }
    // The nodes in list get the same test as the source, so any one of them is enough to
    // highlight.
    for( final CommitLabelPainter labelPainter : (List<CommitLabelPainter>)list )
    {
      if( hasBranchColor( (CommitEntry)labelPainter.getCommit() ) && showMergeGray )
      {
        edgeStyle.setHighlighted( true );
        return;
      }
    }
  }

  @Override
  @Nullable
  public Color getHighlightColor( @NotNull final CommitLabelPainter commitLabelPainter, final boolean b )
  {
    if( mergeGrayEnabled )
    {
      if( isMergeCommit( commitLabelPainter ) )
      {
        return this.grayRenderer.getGrayColor();
      }
    }
    return super.getHighlightColor( commitLabelPainter, b );
  }

  private static boolean isMergeCommit( final CommitLabelPainter labelPainter )
  {
    final CommitEntry entry = (CommitEntry)labelPainter.getCommit();
    // A commit counts as a merge commit here when it has an id, more than one connected node and
    // no metadata.
    return entry.getCommitId() != null && labelPainter.getConnectedNodes().size() > 1 && entry.getMetadata() == null;
  }

  private static boolean hasBranchColor( @NotNull final CommitEntry commitEntry )
  {
    final BranchStatus t = commitEntry.getAccess();
    return t != null && t != BranchStatus.NONE;
  }

  static
  {
    // The option is read once when the class loads, so later changes to it do not reach any
    // renderer.
    mergeGrayEnabled = (boolean)( (Boolean)new MergeCommitsGrayOption().getValue() );
  }
}
