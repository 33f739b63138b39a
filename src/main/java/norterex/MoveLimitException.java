/*
 * A cancellation that SimilarityCalculator turns into an unscored -1.0 result instead of passing
 * it on.
 */
package norterex;

final class MoveLimitException extends CancelledException {
}
