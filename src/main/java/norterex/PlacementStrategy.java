package norterex;

/**
 * When the commit order takes in the commits of other branch heads: by commit time, by commit
 * time but only at merges, or all at once before the first merge.
 */
enum PlacementStrategy {
    byTime,
    byTimeAndMerge,
    beforeFirstMerge
}
