package norterex;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Transform;
import org.jetbrains.annotations.NotNull;

/** What TransformState.applyHalfPixelShift hands back: the GC it shifted and the transform that restores it. */
final class SavedTransform implements TransformToken {
    @NotNull
    final GC gc;
    @NotNull
    final Transform transform;

    SavedTransform(@NotNull GC gc, @NotNull Transform transform) {
        this.gc = gc;
        this.transform = transform;
    }
}
