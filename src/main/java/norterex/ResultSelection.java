/*
 * Chooses between a default result and an outcome result.
 */
package norterex;

enum ResultSelection {
  DEFAULT,
  OUTCOME,
}
