/*
 * Holds two untyped values whose references are fixed at construction.
 */
package norterex;

final class ResultPair {
    final Object first;
    final Object second;

    ResultPair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
