/*
 * Three choices for how much whitespace to ignore when comparing.
 */
package norterex;

public enum WhitespaceIgnoreMode
{
  none,
  leading_and_trailing,
  all
}
