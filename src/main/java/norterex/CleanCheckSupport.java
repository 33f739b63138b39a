/*
 * Guards an action against local changes: the static helpers pick a test on the work tree status
 * and hand it to checkCleanWith. That method runs the test, and on a dirty result passes
 * ViewType.wt to the callback and throws LocalChangesException naming the action. A
 * RepositoryException from the test is dropped only when the config reports no work tree.
 */
package norterex;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CleanCheckSupport {
  @Nullable
  ViewType getMode ();

  static void checkClean (@NotNull String actionName, @NotNull Repository7 repository) throws RepositoryException {
    // Passes a callback that does nothing, so a dirty tree only raises the exception.
    CleanCheckSupport.checkCleanNotifying(actionName, repository, (mode) -> {
    });
  }

  static void checkCleanNotifying (@NotNull String actionName, @NotNull Repository7 repository, @NotNull Consumer<ViewType> callback)
      throws RepositoryException {

    checkCleanWith(actionName, repository, callback, checker -> repository.getWorkTreeStatus().isClean(false, StatusFilter.DIRTY));
  }

  static void checkCleanStrict (@NotNull String actionName, @NotNull Repository7 repository, @NotNull Consumer<ViewType> callback)
      throws RepositoryException {

    // Stricter test: isUnmodified with every flag false replaces isClean with the DIRTY filter.
    checkCleanWith(actionName, repository, callback, checker -> repository.getWorkTreeStatus().isUnmodified(false, false, false));
  }

  private static void checkCleanWith (@NotNull String actionName, @NotNull Repository7 repository, @NotNull Consumer<ViewType> callback,
                                      @NotNull CleanChecker cleanChecker) throws RepositoryException {

    boolean isClean;
    try {
      isClean = cleanChecker.isClean(repository);
    } catch (RepositoryException e) {
      final Config2 repositoryCore = repository.getConfig();
      if (repositoryCore.getWorkTree() == null) {
        // the error is ignored if there is no working tree
        return;
      }

      throw e;
    }

    if (!isClean) {
      // The callback gets ViewType.wt before the throw, so it still runs even though the exception
      // then ends the action.
      callback.accept(ViewType.wt);
      throw new LocalChangesException(actionName);
    }
  }
}
