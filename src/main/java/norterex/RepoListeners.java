package norterex;

/**
 * The listeners' slot of one repository tab: its RepoControls hands it to the StateProvider when the tab is
 * activated, and the StateProvider tells by it whether that tab is the current one.
 */
public final class RepoListeners {
}
