/*
 * Holds three untyped values; each reference is set once, in the constructor.
 */
package norterex;

final class ResultTriple {
    final Object first;
    final Object second;
    final Object third;

    ResultTriple(Object first, Object second, Object third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
