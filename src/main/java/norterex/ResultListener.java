package norterex;

import org.jetbrains.annotations.NotNull;

/** Told how a background calculation (the overlaps of commits) ended. */
public interface ResultListener {
    void onCompleted();

    void onError(@NotNull RepositoryException exception);
}
