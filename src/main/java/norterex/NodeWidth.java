/*
 * Widths a painted overlap node takes, narrow to fully round.
 */
package norterex;

enum NodeWidth {
  NARROW,
  WIDE,
  ROUND;
}
