/*
 * Reports local changes; the hint names the blocked operation, for example "before rebase."
 */
package norterex;

public class LocalChangesException extends RepositoryException {
    public LocalChangesException(final String operationName) {
        super(
                "The working tree contains local changes.",
                "Commit or stash local changes before " + operationName + "."
        );
    }
}
