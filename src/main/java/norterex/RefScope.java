/*
 * Scopes that decide which refs a ScopedRefSelection computes.
 */
package norterex;

public enum RefScope {

  head(),
  headWithStashes(),
  localAndMainBranchesCompacted(),
  localAndMainBranches(),
  allBranches(),

}
