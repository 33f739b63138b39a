/*
 * A changed region, given by its start and end on the left and right sides.
 */
package norterex;

public record MergedRange(int leftStart, int leftEnd, int rightStart, int rightEnd) implements ChangeRange {
}
