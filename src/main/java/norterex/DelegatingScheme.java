/*
 * Base for color schemes that pass GraphColors calls through to a ColorScheme3 fixed at
 * construction. A subclass overrides only the non-final forwarding methods whose result it wants
 * to change, and inherits plain delegation for the rest. The selected, hover and current
 * background getters are final, so those three colors always come from the delegate. The static
 * unwrap helper follows getDelegate through nested wrappers to reach the innermost scheme.
 */
package norterex;

import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Forwards all calls to a delegate scheme.
 */
public abstract class DelegatingScheme implements ColorScheme3 {
  /**
   * Recurses one wrapper layer per call until it reaches a scheme that is not a DelegatingScheme.
   * For a wrapper around a wrapper around a plain scheme P, it returns P; a non-wrapper argument
   * is returned unchanged.
   */
  public static GraphColors unwrap(@NotNull final GraphColors colors) {
    if (colors instanceof final DelegatingScheme scheme) {
      return unwrap(scheme.getDelegate());
    } else {
      return colors;
    }
  }

  /**
   * The delegate cannot be replaced later, so the chain that unwrap walks stays fixed for the
   * object's lifetime.
   */
  protected DelegatingScheme(@NotNull final ColorScheme3 delegate) {
    delegate_ = delegate;
  }

  @Override
  public void paintRows(final GraphEdge edge, final List edgeRows, final boolean clipTop, final boolean clipBottom, final EdgeStyle context) {
    delegate_.paintRows(edge, edgeRows, clipTop, clipBottom, context);
  }

  @Override
  @NotNull
  public NodeShape getShape(@NotNull final CommitLabelPainter painter) {
    return delegate_.getShape(painter);
  }

  @Override
  @NotNull
  public Color getColor(@NotNull final CommitLabelPainter painter, @NotNull final ChangeInfo change, final boolean colorHeadBranches) {
    return delegate_.getColor(painter, change, colorHeadBranches);
  }

  @Override
  @Nullable
  public Color getBorderColor(@NotNull final ChangeInfo change, @Nullable final ChangeInfo initialChange, final boolean colorHeadBranches) {
    return delegate_.getBorderColor(change, initialChange, colorHeadBranches);
  }

  @Override
  @NotNull
  public Color getDefaultColor() {
    return delegate_.getDefaultColor();
  }

  @Override
  @NotNull
  public Color getTextColor(@NotNull final CommitLabelPainter painter, final boolean colorHeadBranches) {
    return delegate_.getTextColor(painter, colorHeadBranches);
  }

  @Override
  @NotNull
  public CommitList getStyle(@NotNull final CommitLabelPainter painter, final boolean colorHeadBranches, final boolean subscribe) {
    return delegate_.getStyle(painter, colorHeadBranches, subscribe);
  }

  @Override
  @NotNull
  public Color getArrowColor(final boolean rebase) {
    return delegate_.getArrowColor(rebase);
  }

  @Override
  @NotNull
  public Color getTruncatedBackground() {
    return delegate_.getTruncatedBackground();
  }

  @Override
  @Nullable
  public Color getHighlightColor(@NotNull final CommitLabelPainter painter, final boolean colorHeadBranches) {
    return delegate_.getHighlightColor(painter, colorHeadBranches);
  }

  @Override
  @NotNull
  public Color getAheadBehindColor() {
    return delegate_.getAheadBehindColor();
  }

  @Override
  @NotNull
  public Color getSignedColor() {
    return delegate_.getSignedColor();
  }

  @Override
  @NotNull
  public Color getNotesColor() {
    return delegate_.getNotesColor();
  }

  /**
   * Final, so no subclass can give the selected background a different value from the delegate;
   * the hover and current getters below are final for the same reason.
   */
  @Override
  @Nullable
  public final Color getSelectedBackground() {
    return delegate_.getSelectedBackground();
  }

  @Override
  @Nullable
  public final Color getHoverBackground() {
    return delegate_.getHoverBackground();
  }

  @Override
  @Nullable
  public final Color getCurrentBackground() {
    return delegate_.getCurrentBackground();
  }

  public final ColorScheme3 getDelegate() {
    return delegate_;
  }

  /**
   * Also the link that unwrap follows through getDelegate.
   */
  private final ColorScheme3 delegate_;
}
