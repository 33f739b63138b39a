package norterex;

/** The step a pull-request action takes once the branch is on the remote: creating the pull request. */
interface PullAction {
    void run() throws RepositoryException;
}
