/*
 * Shifts a GC's drawing half a pixel to the left and later restores the previous transform,
 * reusing two Transform objects allocated for the GC's device. applyHalfPixelShift saves the
 * current transform and returns a token. restoreTransform, given that token and the same GC, puts
 * the saved transform back. dispose frees both transforms once the state is no longer needed.
 */
package norterex;

import org.eclipse.swt.graphics.Transform;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TransformState {

    private final Transform savedTransform;
    private final Transform offsetTransform;

    public TransformState(@NotNull org.eclipse.swt.graphics.GC gc) {
        this.savedTransform = new Transform(gc.getDevice());
        this.offsetTransform = new Transform(gc.getDevice());
    }

    public TransformToken applyHalfPixelShift(@NotNull org.eclipse.swt.graphics.GC gc) {
        gc.getTransform(this.savedTransform);
        gc.getTransform(this.offsetTransform);
        // The offset is applied on top of the GC's existing transform, so any scale or translation
        // already set is kept.
        this.offsetTransform.translate(-0.5F, 0.0F);
        gc.setTransform(this.offsetTransform);
        return new SavedTransform(gc, this.savedTransform);
    }

    public void restoreTransform(@NotNull org.eclipse.swt.graphics.GC gc, @Nullable TransformToken token) {
        // A null token does nothing. Because savedTransform is reused, a second shift before a
        // restore overwrites the saved state, so shifts must not nest.
        if (token == null) {
            return;
        }

        SavedTransform restoreState = (SavedTransform)token;
        Check.isTrue(gc == restoreState.gc);
        Check.isTrue(restoreState.transform == this.savedTransform);
        gc.setTransform(this.savedTransform);
    }

    public void dispose() {
        this.savedTransform.dispose();
        this.offsetTransform.dispose();
    }
}
