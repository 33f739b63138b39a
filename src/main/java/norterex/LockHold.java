/*
 * Per-thread reentry count, starting at one for the first acquisition.
 */
package norterex;

final class LockHold {
  int count = 1;
}
