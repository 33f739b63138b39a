package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LaneStyle
{
  private final String label;
  final BranchRef2 ref;
  public final int priority;
  @Nullable public final CommitList color;
  @Nullable final CommitList fallbackColor;
  final boolean fixed;
  public final boolean visible;

  /**
   * Defines a lane style.
   *
   * @param label         the text returned by {@link #toString()}
   * @param ref           the ref this lane belongs to, <code>null</code> for the "multiple" lane
   * @param priority      lower values take precedence
   * @param color         the color of this lane
   * @param fallbackColor the color computed for the ref itself
   * @param fixed         <code>true</code> if this lane takes precedence when lanes are merged
   * @param visible       the visibility flag of this lane
   */
  protected LaneStyle( @NotNull final String label, @Nullable final BranchRef2 ref, final int priority, @Nullable final CommitList color,
                       @Nullable final CommitList fallbackColor, final boolean fixed, final boolean visible )
  {
    this.label = label;
    this.ref = ref;
    this.priority = priority;
    this.color = color;
    this.fallbackColor = fallbackColor;
    this.fixed = fixed;
    this.visible = visible;
  }

  @Override
  public String toString()
  {
    return this.label;
  }

  public int getPriority()
  {
    return priority;
  }
}
