/*
 * Turns a WorkflowBatch into a per-scope map of icon states and hands out cached StateIcon brushes
 * for drawing them. A single listener is notified when the states or the animating flag change,
 * and on every 100 ms IconAnimation tick while animating. startAnimation may be called only once.
 * updateStates may come before or after it, because the animating flag is remembered and applied
 * when the animation is created.
 */
package norterex;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Widget;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StateIconFactory {
  public StateIconFactory() {
    iconCache_ = new HashMap<>();
    stateMap_ = Map.of();
  }

  // call from EDT
  public void startAnimationUntilDisposed(@NotNull final Widget widget, @NotNull Runnable listener) {
    startAnimation(() -> widget.isDisposed(), listener);
  }

  // call from EDT
  public void startAnimation(@NotNull final EdtExecutor executor, @NotNull final Runnable listener) {
    Cleanup.assertEdt();
    // A second call fails this check, so the listener and the animation are set only once.
    Check.assertTrue(animation_ == null);
    listener_ = listener;
    animation_ = new IconAnimation(this, 100, true, executor);
    // If updateStates has already switched animating on, the animation starts right away, and one
    // notification shows the current states.
    if (animating_) {
      animation_.start();
      fireListener();
    }
  }

  // call from EDT
  public void updateStates(@NotNull final WorkflowBatch batch, final boolean animating) {
    Cleanup.assertEdt();
    final Map newMap = computeStateMap(batch);
    final boolean animationChanged = animating_ != animating;
    // Skips the notification when nothing visible changed, meaning the animating flag is the same
    // and the new state map is equal to the old one.
    if (!animationChanged && stateMap_.equals(newMap)) {
      return;
    }

    stateMap_ = newMap;
    animating_ = animating;

    // Before startAnimation there is no animation to start or stop, so only the flag is stored.
    if (animationChanged && animation_ != null) {
      if (animating) {
        animation_.start();
      } else {
        animation_.stop();
      }
    }

    fireListener();
  }

  // call from EDT
  @NotNull
  public IconState getState(@NotNull final WorkflowScope scope) {
    Cleanup.assertEdt();
    return (IconState) stateMap_.getOrDefault(ScopeKeys.of(scope), IconState.NONE);
  }

  // call from EDT
  @NotNull
  public Brush getIcon(@NotNull final IconState state, final int size, final int lineWidth, @NotNull final Color color) {
    Cleanup.assertEdt();
    // Keys the cache by the color's RGB, so equal colors from different Color objects share one
    // brush, which keeps the Color object from the first request.
    final var key = new IconKey(state, size, lineWidth, color.getRGB());
    return (Brush) iconCache_.computeIfAbsent(key, (k) -> new StateIcon(state, size, lineWidth, color));
  }

  final void fireListener() {
    if (listener_ != null) {
      listener_.run();
    }
  }

  @NotNull
  private static Map computeStateMap(@NotNull final WorkflowBatch batch) {
    if (batch.isEmpty()) {
      return Map.of();
    }
    final var map = new HashMap();

    for (final var entry : batch.getEntries()) {
      final var iconState = switch (entry.getState()) {
        case ACTIVE    -> IconState.ACTIVE;
        case STALE     -> IconState.STALE;
        // A completed entry gets a badge only when it is repeating and terminal. NONE entries are
        // left out of the map, and getState falls back to NONE for them.
        case COMPLETED -> {
          if (entry.isRepeatingAndTerminal()) {
            yield IconState.UNREAD_SUCCESS;
          } else {
            yield IconState.NONE;
          }
        }
        case FAILED    -> IconState.FAILED;
      };
      if (iconState != IconState.NONE) {
        // A later entry with the same scope key overwrites an earlier one.
        map.put(ScopeKeys.of(entry.getScope()), iconState);
      }
    }

    return Map.copyOf(map);
  }

  private final Map iconCache_;
  @NotNull
  private Map stateMap_;

  @Nullable
  private Runnable listener_;
  @Nullable
  private AutoRefresh animation_;
  private boolean animating_;
}
