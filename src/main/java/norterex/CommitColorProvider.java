package norterex;

import java.util.List;
import java.util.function.BiFunction;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CommitColorProvider extends AbstractGraphStyle2
{
  private final BranchColorAssigner colorer;

  public CommitColorProvider( @Nullable final GraphModel graph, @NotNull final GraphMetrics rowHeight, @NotNull final ColorLookup colorLookup )
  {
    this( graph, rowHeight, colorLookup, (BiFunction<BranchRef2, ConnectorColors, CommitList>)( ( ref, connectors ) -> {
      return BranchColorAssigner.resolveColor( ref, connectors );
    } ) );
  }

  public CommitColorProvider( @Nullable final GraphModel graph, @NotNull final GraphMetrics ySize, @NotNull final ColorLookup colorLookup,
                              @NotNull final BiFunction<BranchRef2, ConnectorColors, CommitList> scheme )
  {
    super( ySize, colorLookup );
    this.colorer = new BranchColorAssigner( colorLookup, scheme, false );
    this.colorer.update( graph );
  }

  @Override
  public void applyEdgeColor( final GraphEdge edge, final List<CommitLabelPainter> otherPairs, final boolean b, final EdgeStyle style )
  {
    final LaneStyle preferredLane = findNearestLane( edge, otherPairs );

    if( preferredLane == null )
    {
      style.setStyle( ( (GraphColors)this.colors ).getDefaultColor() );
      style.setLane( 9999 );
      return;
    }
    style.setStyle( preferredLane.color != null ? preferredLane.color : ( (GraphColors)this.colors ).getDefaultColor() );
    Check.isTrue( ( (CommitEntry)edge.getSource().getCommit() ).getParents().size() > 0 );
    style.setLane( preferredLane.priority );
  }

  @Override
  @NotNull
  public CommitList getBackgroundStyle( @NotNull final CommitLabelPainter commitLabelPainter )
  {
    final CommitEntry entry = (CommitEntry)commitLabelPainter.getCommit();
    final CommitList color = Nullables.map( this.colorer.getLane( entry ), lane -> lane.color );
    if( color != null )
    {
      return color;
    }
    final CommitList f = ( (GraphColors)this.colors ).getDefaultColor();
    return f;
  }

  @Override
  @Nullable
  public Color getBorderColor( @NotNull final ChangeInfo from, @Nullable final ChangeInfo to, final boolean b )
  {
    final CommitList c = this.colorer.getCommitColor( from, to );
    return CommitList.toDisplayColor( c, b );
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
    final GraphNode2 endNode = edge3.getTarget();
    LaneStyle result = edge3.getLaneHolder().get();
    for( final CommitLabelPainter node : edges )
    {
      if( node == edge3.getSource() )
      {
        continue;
      }
      for( final GraphEdge edge4 : node.getEdges() )
      {
        if( edge4.getSource() == node && edge4.getTarget() == endNode && edge4.getMainEdge() == edge3 )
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
