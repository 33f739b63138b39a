/*
 * Decides whether a repository is clean; may throw RepositoryException.
 */
package norterex;

public interface CleanChecker {
  boolean isClean (Repository7 repository) throws RepositoryException;
}
