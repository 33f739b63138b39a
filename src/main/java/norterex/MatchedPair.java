/*
 * Holds two changes together with the similarity result computed for them. All three fields are
 * final and package-visible, and each accessor returns the same reference as its field.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** Two changes and how similar they are. */
final class MatchedPair {
    @NotNull
    final Change left;
    @NotNull
    final Change right;
    @NotNull
    final SimilarityResult similarity;

    MatchedPair(@NotNull Change left, @NotNull Change right, @NotNull SimilarityResult similarity) {
        this.left = left;
        this.right = right;
        this.similarity = similarity;
    }

    @NotNull
    Change left() {
        return left;
    }

    @NotNull
    Change right() {
        return right;
    }

    @NotNull
    SimilarityResult similarity() {
        return similarity;
    }
}
