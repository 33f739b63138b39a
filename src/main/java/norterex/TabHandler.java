package norterex;

/**
 * The handler a repository tab folder is given ({@link RepositoryTabs#setTabHandler}). Nothing in the program sets one
 * or shows what it handles, so it has no members yet.
 */
public interface TabHandler {
}
