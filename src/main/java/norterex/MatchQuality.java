/*
 * Three-level verdict on one side's change ratio, produced by classifyBlock and combined by
 * isAcceptablePair.
 */
package norterex;

enum MatchQuality {
    good, depends_on_counterpart, bad;
}
