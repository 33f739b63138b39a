/*
 * File grouping modes, persisted by SortGroupSettings as "none", "state", "ext".
 */
package norterex;

public enum GroupBy {
   None,
   State,
   Extension
}
