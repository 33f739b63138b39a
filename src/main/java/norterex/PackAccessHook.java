package norterex;

/**
 * Called by a pack before each access.
 */
@FunctionalInterface
interface PackAccessHook {
    void run();
}
