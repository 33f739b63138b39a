/*
 * Wraps a LabelPair and presents it negated by putting "!" in front of its label, description and
 * string form. Equality and hashing depend only on the wrapped pair.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NegatedFilter implements LabelPair {
  /**
   * Label pair that negates the wrapped one.
   */
  public NegatedFilter(@NotNull final LabelPair inner) {
    inner_ = inner;
  }

  @Override
  public String getLabel() {
    return "!" + inner_.getLabel();
  }

  @Override
  public String getDescription() {
    return "!" + inner_.getDescription();
  }

  @Override
  public boolean equals(@Nullable final Object obj) {
    // Requires the exact class, so a subclass instance never equals a NegatedFilter. Two negations
    // are equal when their inner pairs are equal.
    if (obj != null && obj.getClass() == NegatedFilter.class) {
      return inner_.equals(((NegatedFilter)obj).inner_);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Uses the inner pair's hash, which keeps hashCode consistent with equals because equality
    // depends only on inner_.
    return inner_.hashCode();
  }

  @Override
  public String toString() {
    return "!" + inner_;
  }

  public LabelPair getInner() {
    return inner_;
  }

  private final LabelPair inner_;
}
