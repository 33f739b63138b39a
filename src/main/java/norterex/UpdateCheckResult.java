package norterex;

/** What the check for new versions found when the update server offers no newer build. */
enum UpdateCheckResult {
    LOCAL_BUILD_IDENTICAL, LOCAL_BUILD_MORE_RECENT
}
