/*
 * Computes a color and a lane for each ref in a commit graph and spreads those lanes down
 * first-parent chains. update builds per-ref LaneStyle objects in buildLanes, which orders the
 * refs and folds related refs into aliases of their targets. It then maps each tip commit to the
 * merged lane of its refs, pushes each commit's lane to its first parent, and writes the result
 * into the lane holder of every first-parent edge. Lookups read the laneMap and assignments left
 * by the last update, so update must run before getLane.
 */
package norterex;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Assigns branch colors to graph segments.
 * <p>
 * Each ref gets a {@link LaneStyle}. The lane of a commit is propagated down its first-parent chain
 * and stored at the edges of that chain.
 */
@SuppressWarnings( "DuplicatedCode" )
public final class BranchColorAssigner
{
  /**
   * One SHA-1 digest is shared by all instances, and sha1Hash resets it before each use.
   */
  private static final MessageDigest sha1Digest;

  /**
   * A missing SHA provider becomes a BootstrapException, so the class fails to initialize rather
   * than run without a hash.
   */
  static
  {
    try
    {
      sha1Digest = MessageDigest.getInstance( "SHA" );
    }
    catch( final NoSuchAlgorithmException | InternalError e )
    {
      throw new BootstrapException( e );
    }
  }

  private final GraphColorScheme context;
  private final boolean strictMode;
  private final LaneStyle multipleMarker;
  /**
   * Maps a ref and the scheme's connector colors to the ref's own color; a null result leaves that
   * ref without a lane.
   */
  @NotNull private final BiFunction<BranchRef2, ConnectorColors, CommitList> laneFunction;
  /**
   * Lane per commit from the last update; tip commits whose refs have no lane are stored with a
   * null value.
   */
  private Map<CommitEntry, LaneStyle> laneMap;
  /**
   * Per-ref lanes from the last update, or null after update was given no graph, in which case
   * every color lookup returns null.
   */
  @Nullable private LaneAssignments assignments;

  /**
   * Default lane function: HEAD takes the scheme's head color and any other ref takes a connector
   * chosen by hashing its name, so a given name always gets the same connector.
   */
  @NotNull
  public static CommitList resolveColor( @NotNull final BranchRef2 ref, @NotNull final ConnectorColors connectorColors )
  {
    if( BranchRef2.HEAD.equals( ref ) )
    {
      return connectorColors.getHead();
    }
    else
    {
      return connectorColors.getConnector( sha1Hash( ref.getName() ) );
    }
  }

  public BranchColorAssigner( @NotNull final ColorLookup colorLookup, @NotNull final BiFunction<BranchRef2, ConnectorColors, CommitList> laneFunction, final boolean strictMode )
  {
    this.context = new GraphColorScheme( colorLookup );
    this.laneFunction = laneFunction;
    this.strictMode = strictMode;
    // Shared marker for commits reached by lanes of different refs; it is not fixed, its priority
    // is 10, and mergeLane recognizes it by identity.
    this.multipleMarker = new LaneStyle( "multiple", null, 10, this.context.getMultipleColor(), this.context.getMultipleColor(), false, true );
  }

  private static int sha1Hash( final String key )
  {
    sha1Digest.reset();
    sha1Digest.update( key.getBytes( StandardCharsets.UTF_8 ) );
    // The BigInteger is the signed value of the 20-byte digest and intValue keeps its low 32 bits,
    // that is the last four digest bytes, so the result may be negative.
    return new BigInteger( sha1Digest.digest() ).intValue();
  }

  public void update( @Nullable final GraphModel graph )
  {
    if( graph == null )
    {
      // Without a graph the lanes are cleared, but edge lane holders keep whatever they held.
      assignments = null;
      laneMap = new HashMap<>();
      return;
    }
    final List<CommitEntry> commits = graph.getCommits();
    assignments = buildLanes( graph );
    laneMap = new HashMap<>();
    // collectLanes seeds laneMap only with tip commits; all other commits gain lanes in the
    // propagation loop below.
    collectLanes( assignments, laneMap, graph );

    // Collect all edges; the set removes duplicates.
    final Set<GraphEdge> edges = new HashSet<>();
    for( final CommitEntry commit : commits )
    {
      edges.addAll( commit.getNode().getEdges() );
    }
    // Reset the lane of each edge.
    for( final GraphEdge edge : edges )
    {
      // Clearing first matters because the final loop only writes first-parent edges; any other
      // edge would otherwise keep a lane from an earlier update.
      edge.getLaneHolder().set( null );
    }
    // Propagate the lane of each commit to its first parent.
    for( final CommitEntry commit : commits )
    {
      // This is one forward pass: a lane travels down a whole chain only if each child comes
      // before its first parent in the commit list, since the parent's new lane is read when the
      // parent's own turn comes.
      final LaneStyle lane = laneMap.get( commit );
      if( lane == null )
      {
        continue;
      }
      final List<CommitEntry> parents = commit.getParents();
      if( parents.isEmpty() )
      {
        continue;
      }
      final CommitEntry parent = parents.getFirst();
      final LaneStyle parentLane = laneMap.get( parent );
      // When two children share a first parent, their lanes are merged; for example, lanes of two
      // unrelated refs meeting there yield the multiple marker.
      final LaneStyle merge = mergeLane( lane, parentLane );
      laneMap.put( parent, merge );
    }
    // Finally, for each edge that is on the main "first" parent chain,
    // set the lane of the edge to the lane of the commit it comes from.
    for( final GraphEdge edge : edges )
    {
      final CommitEntry childCommit = (CommitEntry)edge.getFrom().getCommit();
      final CommitEntry parentCommit = (CommitEntry)edge.getTo().getCommit();
      final List<CommitEntry> parentList = childCommit.getParents();
      // Only an edge whose target is the first parent of its source gets a lane, so edges to other
      // parents stay null. The value set may itself be null when the child has no lane.
      if( parentList.size() <= 0 || parentList.getFirst() != parentCommit )
      {
        continue;
      }
      Check.notNull( edge.getLaneHolder() ).set( laneMap.get( childCommit ) );
    }
  }

  @Nullable
  public CommitList getColor( @NotNull final BranchRef2 ref )
  {
    return lookupColor( ref, null );
  }

  @Nullable
  public CommitList getCommitColor( @NotNull final ChangeInfo from, @Nullable final ChangeInfo to )
  {
    // Only branch-backed changes have a color; the target ref, if any, serves as the fallback in
    // lookupColor.
    if( !( from instanceof BranchChangeInfo ) )
    {
      return null;
    }
    final BranchRef2 ref2 = to instanceof BranchChangeInfo ? ( (BranchChangeInfo)to ).getRef() : null;
    return lookupColor( ( (BranchChangeInfo)from ).getRef(), ref2 );
  }

  @Nullable
  public LaneStyle getLane( @NotNull CommitEntry entry )
  {
    // Returns null for commits without a lane; laneMap is only set by update.
    return laneMap.get( entry );
  }

  @Nullable
  private CommitList lookupColor( @NotNull final BranchRef2 ref, @Nullable final BranchRef2 parent )
  {
    if( assignments != null && this.context != null )
    {
      // The ref's own computed color is returned, not the head color that buildLanes may
      // substitute for display.
      final LaneStyle laneStyle = assignments.lanes.get( ref );
      if( laneStyle != null )
      {
        return laneStyle.fallbackColor;
      }
      // A ref without a lane falls back to the lane of parent, when one is given.
      final LaneStyle parentStyle = parent != null ? assignments.lanes.get( parent ) : null;
      if( parentStyle != null )
      {
        return parentStyle.fallbackColor;
      }
    }
    return null;
  }

  private LaneAssignments buildLanes( @NotNull final GraphModel graph )
  {
    final RefLookup lookup = buildRefMap( graph );
    final Map<BranchRef2, LaneStyle> lanes = new HashMap<>();
    final List<CommitEntry> tips = new ArrayList<>();
    int priority = 0;

    final List<BranchRef2> refList = new ArrayList<>();
    for( final CommitEntry commit : graph.getCommits() )
    {
      final CommitId commitId = commit.getCommitId();
      for( final BranchRef2 ref : graph.getRefs( commitId ) )
      {
        // A ref counts as a tip only if the graph contains it, or if it is the current ref while
        // the graph contains HEAD.
        if( !graph.containsRef( ref ) && ( !Objects.equals( ref, graph.getRefSource().getCurrentRef() ) || !graph.containsRef( BranchRef2.HEAD ) ) )
        {
          continue;
        }
        // Tips are added once per qualifying ref, so a commit carrying two refs appears twice.
        tips.add( commit );
        refList.add( ref );
      }
    }
    // Refs known to the ref source but not found at a tip are appended after the tip refs, in
    // RefComparators.DEFAULT order.
    final Set<BranchRef2> refSet = new HashSet<>( graph.getRefSource().getMap().keySet() );
    refSet.removeAll( new HashSet<>( refList ) );
    refList.addAll( Joiner.sorted( refSet, RefComparators.DEFAULT ) );

    final Map<BranchRef2, RefLaneInfo> aliasMap = new HashMap<>();
    final List<BranchRef2> aliasList = new ArrayList<>();

    // In this mode the head ref and the ref related to it are drawn in the head color.
    final boolean reducedVisibleMode = !this.strictMode && !StrongLineCondition.preserveColorProp.getValue();

    for( final BranchRef2 ref : refList )
    {
      if( lookup.getAlias( ref ) != null )
      {
        aliasList.add( ref );
        continue;
      }
      // Depths are even and grow with priority, which counts every non-alias ref in list order: if
      // HEAD comes first it gets 0 and the next ref gets 2 * (10 + 1) = 22. The gaps leave odd
      // slots for aliases.
      final int depth = lookup.isHead( ref ) ? 0 : 2 * ( 10 + priority );
      aliasMap.put( ref, new RefLaneInfo( ref, ref.getDisplayName(), ref, depth, lookup.isHead( ref ) ) );
      priority++;
    }
    for( final BranchRef2 ref : aliasList )
    {
      final BranchRef2 parent = Check.notNull( lookup.getAlias( ref ) );
      final RefLaneInfo target = aliasMap.get( parent );
      // An alias sits one step after its target, for example 23 after 22, and inherits its primary
      // flag; the target must be a non-alias ref already in aliasMap, since its depth is read from
      // it.
      aliasMap.put( ref, new RefLaneInfo( ref, ref.getDisplayName(), parent, target.depth + 1, target.primary ) );
    }
    // Lanes are built in depth order, with ties broken by ref name.
    for( final RefLaneInfo aliasInfo : Joiner.sorted( aliasMap.values(), Comparator.comparingInt( ( final RefLaneInfo entry ) -> entry.depth )
            .thenComparing( aliasInfoInfo -> aliasInfoInfo.ref.getName() ) ) )
    {
      final BranchRef2 sub = aliasInfo.ref;
      final CommitList color = this.laneFunction.apply( aliasInfo.ref, this.context.getConnectorColors() );

      final CommitList fakeColor;
      // Only the display color is replaced; color is still kept as the lane's fallback color.
      if( reducedVisibleMode && ( lookup.isHead( sub ) || lookup.isMainRef( sub ) ) )
      {
        fakeColor = this.context.getHeadColor();
      }
      else
      {
        fakeColor = color;
      }
      if( fakeColor == null )
      {
        continue;
      }

      // The lane's ref is the alias target, which lets mergeLane treat an alias and its target as
      // one ref; primary refs become fixed lanes.
      lanes.put( aliasInfo.ref, new LaneStyle( aliasInfo.name, aliasInfo.parent, aliasInfo.depth, fakeColor, color, aliasInfo.primary, false ) );
    }
    return new LaneAssignments( lanes, tips );
  }

  /**
   * Decides which lane takes precedence when two lanes meet.
   * A fixed lane wins; two lanes of the same ref yield the one with the lower priority;
   * otherwise the "multiple" lane results.
   */
  @NotNull private LaneStyle mergeLane( @Nullable final LaneStyle secondary, @Nullable final LaneStyle primary )
  {
    if( secondary == null )
    {
      // Both null is not expected, since primary is passed through Check.notNull.
      return Check.notNull( primary );
    }
    if( primary == null )
    {
      return secondary;
    }
    if( primary == secondary )
    {
      return primary;
    }
    if( secondary.fixed )
    {
      return secondary;
    }
    if( primary.fixed )
    {
      return primary;
    }
    if( primary == this.multipleMarker || secondary == this.multipleMarker )
    {
      return this.multipleMarker;
    }
    // Lanes of an alias and its target with depths 22 and 23 yield the 22 lane; on a tie,
    // secondary wins.
    if( secondary.ref != null && Objects.equals( secondary.ref, primary.ref ) )
    {
      return secondary.priority <= primary.priority ? secondary : primary;
    }
    return this.multipleMarker;
  }

  /**
   * Maps each tip commit of {@code lanes} to the merged {@link LaneStyle} of the refs pointing at it,
   * or to <code>null</code> if none of these refs has a lane.
   */
  private void collectLanes( final LaneAssignments lanes, final Map<CommitEntry, LaneStyle> laneMap, @NotNull final GraphModel graph )
  {
    // A commit listed twice is simply recomputed with the same result.
    for( final CommitEntry commit : lanes.refs )
    {
      final CommitId id = commit.getCommitId();
      if( id == null )
      {
        // Commits without an id are skipped and so get no lane.
        continue;
      }
      final Set<BranchRef2> refs = graph.getRefs( id );
      LaneStyle lane = null;
      for( final BranchRef2 ref : refs )
      {
        final LaneStyle l = lanes.lanes.get( ref );
        if( l == null )
        {
          continue;
        }
        lane = mergeLane( lane, l );
      }
      // The null value is stored too, and update's propagation loop skips it.
      laneMap.put( commit, lane );
    }
  }

  private static RefLookup buildRefMap( final GraphModel graph )
  {
    // Maps each related ref to the ref it was found for.
    final BranchTrackingMap mergeState = graph.getRefSource().getRefRelations();
    final Map<BranchRef2, BranchRef2> aliasMap = new HashMap<>();
    for( final BranchRef2 mergeRef : graph.getRefSource().getMap().keySet() )
    {
      final BranchRef2 ref = mergeState.getRelatedRef( mergeRef );
      // The guard keeps a ref already recorded as an alias from becoming a target: if A relates to
      // B, B is stored as an alias of A, and if B then relates to A it is skipped, so no cycle
      // forms. Which pair is kept depends on map iteration order.
      if( ref != null && aliasMap.get( mergeRef ) == null )
      {
        aliasMap.put( ref, mergeRef );
      }
    }
    final BranchRef2 head = mergeState.getHeadRef();
    // mainRef is the ref related to head and may be null, in which case isMainRef matches no ref.
    final BranchRef2 mainRef = mergeState.getRelatedRef( head );
    return new RefLookup( head, mainRef, aliasMap );
  }
}
