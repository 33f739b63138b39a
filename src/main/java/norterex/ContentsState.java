/*
 * The three states a side's contents can be in.
 */
package norterex;

public enum ContentsState
  {
    VALID,
    MISSING,
    INVALID
  }
