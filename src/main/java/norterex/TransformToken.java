package norterex;

/**
 * A token returned by {@link TransformState#applyHalfPixelShift(org.eclipse.swt.graphics.GC)} which can be passed to
 * {@link TransformState#restoreTransform(org.eclipse.swt.graphics.GC, TransformToken)} to restore a
 * {@link org.eclipse.swt.graphics.GC}'s previous transform state.
 */
public interface TransformToken {
}
