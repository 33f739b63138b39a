/*
 * Six tab modes; ordinal() follows declaration order, wt through standard.
 */
package norterex;

public enum TabMode {
  wt,
  log,
  blame,
  deepGit,
  background,
  standard
}
