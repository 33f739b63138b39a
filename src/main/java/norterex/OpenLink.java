/*
 * A link background run: its color, its start offset, and the end set when it closes.
 */
package norterex;

class OpenLink {
  final ColorKey color;
  final int       start;
  int             end;

  OpenLink (final ColorKey color, final int start) {
    this.color = color;
    this.start = start;
  }
}
