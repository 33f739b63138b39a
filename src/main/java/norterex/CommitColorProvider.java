/*
 * Colors commit-graph edges and nodes from the lanes of a BranchColorAssigner, which is built in
 * non-strict mode and updated with the graph once in the constructor. Edges take the color and
 * priority of their own lane or of a parallel edge's lane, and nodes take their commit's lane
 * color. Border and ref colors use the ref's computed fallback color. Anything without a lane gets
 * the scheme's fallback style.
 */
package norterex;

import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommitColorProvider extends AbstractGraphStyle2
{
  private final BranchColorAssigner colorer;

  public CommitColorProvider( @Nullable final GraphModel graph, @NotNull final RefColorProvider rowHeight, @NotNull final ColorLookup colorLookup )
  {
    // Uses the assigner's default lane function: head color for HEAD, a name-hashed connector
    // otherwise.
    this( graph, rowHeight, colorLookup, (BiFunction<BranchRef2, ConnectorColors, CommitList>)( ( ref, connectors ) -> {
      return BranchColorAssigner.resolveColor( ref, connectors );
    } ) );
  }

  public CommitColorProvider( @Nullable final GraphModel graph, @NotNull final RefColorProvider ySize, @NotNull final ColorLookup colorLookup,
                              @NotNull final BiFunction<BranchRef2, ConnectorColors, CommitList> scheme )
  {
    super( ySize, colorLookup );
    this.colorer = new BranchColorAssigner( colorLookup, scheme, false );
    this.colorer.update( graph );
  }

  @Override
  public void drawRows( final GraphEdge edge, final List otherPairs, final boolean b, final EdgeStyle style )
  {
    final LaneStyle preferredLane = findNearestLane( edge, otherPairs );

    if( preferredLane == null )
    {
      style.setStyle( this.colors.getFallbackStyle() );
      // An edge without any lane gets the fallback style and 9999 as its lane number.
      style.setLane( 9999 );
      return;
    }
    style.setStyle( preferredLane.color != null ? preferredLane.color : this.colors.getFallbackStyle() );
    // Edges reaching here are expected to start at a commit with at least one parent.
    Check.isTrue( ( (CommitEntry)edge.getFrom().getCommit() ).getParents().size() > 0 );
    style.setLane( preferredLane.priority );
  }

  @Override
  @NotNull
  public CommitList getDefaultNodeStyle( @NotNull final CommitLabelPainter commitLabelPainter )
  {
    final CommitEntry entry = (CommitEntry)commitLabelPainter.getCommit();
    // A commit without a lane, or whose lane has no color, falls through to the fallback style.
    final CommitList color = Nullables.map( this.colorer.getLane( entry ), lane -> lane.color );
    if( color != null )
    {
      return color;
    }
    return this.colors.getFallbackStyle();
  }

  @Override
  @Nullable
  public Color getBorderColor( @NotNull final ChangeInfo from, @Nullable final ChangeInfo to, final boolean b )
  {
    final CommitList c = this.colorer.getCommitColor( from, to );
    return CommitList.toColor( c, b );
  }

  @Nullable
  public Color colorOfRef( @NotNull final BranchRef2 ref )
  {
    return CommitList.toColor( this.colorer.getColor( ref ) );
  }

  /**
   * Returns the lane of the edge, or the lowest-priority lane of the parallel edges
   * from the other nodes to the same target.
   */
  @Nullable
  private static LaneStyle findNearestLane( final GraphEdge edge3, final List<CommitLabelPainter> edges )
  {
    final GraphNode2 endNode = edge3.getTo();
    LaneStyle result = edge3.getLaneHolder().get();
    for( final CommitLabelPainter node : edges )
    {
      if( node == edge3.getFrom() )
      {
        continue;
      }
      for( final GraphEdge edge4 : (Set<GraphEdge>)node.getEdges() )
      {
        // Only edges from the other node to the same target whose main edge is edge3 count as
        // parallel; the smaller priority number wins, so an own lane of 22 loses to a parallel
        // lane of 20.
        if( edge4.getFrom() == node && edge4.getTo() == endNode && edge4.getMainEdge() == edge3 )
        {
          final LaneStyle lane = edge4.getLaneHolder().get();
          if( lane != null )
          {
            if( result == null || lane.getPriority() < result.getPriority() )
            {
              result = lane;
            }
          }
        }
      }
    }

    return result;
  }
}
