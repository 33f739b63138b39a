package norterex;

/** How the hosting server of a repository treats a branch that work is finished into: protected ones take pull requests. */
public interface PullRequestPolicy {

    boolean isTargetProtected();
}
