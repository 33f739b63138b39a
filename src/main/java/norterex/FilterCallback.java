package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Filter hook that is run against a value and commit ids under a cancel token. It also takes a
 * checkbox-linked listener and reports whether it is active.
 */
public interface FilterCallback {
    boolean apply(Object what, CommitId[] commitIds, CancelToken cancelToken)
            throws RepositoryException;
    void setListener(boolean checkboxSelected, @NotNull Listener listener);
    boolean isActive();
}
