/*
 * Builds a highlight-mode BranchHighlightStyle whose filters come from mergeGraph, with the
 * secondary style of a new GraphColorScheme for both style suppliers. mergeGraph collects every
 * node whose commit the ReachableFilter for the given commits rejects. It also collects the edges
 * from such a node to a neighbour that is rejected too or is one of the given commits.
 */
package norterex;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MergeGraphBuilder extends BranchHighlightStyle
{
  public MergeGraphBuilder( @Nullable final GraphModel graph, @NotNull final List<CommitId> commitList, @NotNull final GraphRefColors graphRefColors,
                            @NotNull final ColorLookup colorLookup, final boolean nodesVisible )
  {
    super( true, mergeGraph( graph, commitList ), graphRefColors, colorLookup, nodesVisible,
           () -> new GraphColorScheme( colorLookup ).getSecondaryStyle(), () -> new GraphColorScheme( colorLookup ).getSecondaryStyle() );
  }

  @NotNull
  private static FilterSets mergeGraph( @Nullable final GraphModel graph, @NotNull final List<CommitId> commitList )
  {
    final Set<NodePair> graphEdges = new HashSet<NodePair>();
    final Set<CommitLabelPainter> graphNodes = new HashSet<CommitLabelPainter>();

    if( graph == null )
    {
      // Without a graph the filters get the commit list and empty node and edge sets.
      return createFilters( commitList, graphEdges, graphNodes );
    }

    // The set copy makes each contains check below a hash lookup rather than a list scan.
    final Set<CommitId> commitIdSet = new HashSet<CommitId>( commitList );
    final ReachableFilter shown = ReachableFilter.create( new HashSet<CommitId>( commitList ), graph, false );

    for( final CommitEntry commit : graph.getCommits() )
    {
      final CommitLabelPainter governor = commit.getNode();
      if( shown.accepts( commit ) )
      {
        // Commits the filter accepts add neither a node nor edges.
        continue;
      }
      graphNodes.add( governor );

      for( final CommitLabelPainter labelPainter : governor.getConnectedNodes() )
      {
        final CommitEntry governed = (CommitEntry)labelPainter.getCommit();
        if( !shown.accepts( governed ) || commitIdSet.contains( governed.getCommitId() ) )
        {
          graphEdges.add( new NodePair( governor, labelPainter ) );
        }
      }
    }

    return createFilters( commitList, graphEdges, graphNodes );
  }
}
