package norterex;

/** The standard window's view state: StandardView creates it; its RepoControls and actions read it. */
public final class StateProvider {
}
