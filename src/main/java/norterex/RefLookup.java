/*
 * Answers buildLanes' questions about a ref, namely whether it is the head, the ref related to the
 * head, or an alias of another ref, using the data built by buildRefMap.
 */
package norterex;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RefLookup
{
  private final BranchRef2 headRef;
  private final BranchRef2 mainRef;
  private final Map<BranchRef2, BranchRef2> aliases;

  protected RefLookup( @Nullable final BranchRef2 headRef, @Nullable final BranchRef2 mainRef,
                       @NotNull final Map<BranchRef2, BranchRef2> aliases )
  {
    this.headRef = headRef;
    this.mainRef = mainRef;
    this.aliases = aliases;
  }

  protected boolean isHead( final BranchRef2 ref )
  {
    // A ref is the head if it says so itself or equals the head ref from the tracking map; a null
    // headRef then adds no match.
    return ref.isHead() || ref.equals( this.headRef );
  }

  protected boolean isMainRef( final BranchRef2 ref )
  {
    return ref.equals( this.mainRef );
  }

  protected BranchRef2 getAlias( final BranchRef2 ref )
  {
    // Returns the target ref for an alias, or null for a ref that is not an alias.
    return this.aliases.get( ref );
  }
}
