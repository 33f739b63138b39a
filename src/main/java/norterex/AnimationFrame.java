package norterex;

/** One frame an {@link ImageAnimator} hands to its listener. */
interface AnimationFrame {
}
