/*
 * Supplies CommitMessageComposer with the repository and the diff of one fixed commit.
 * getDiffBytes asks the given client environment for that commit's diff, passing a cap one above
 * the requested limit and the optional context lines. runInBackground runs the task at once on the
 * calling thread and does not use the message, preferences or reporter.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GitDiffProvider implements DiffProvider {

    @NotNull
    private final ObjectReader repository;
    @NotNull
    private final CommitId commit;


    public GitDiffProvider(@NotNull ObjectReader repository, @NotNull CommitId commit) {
        //noinspection ConstantConditions
        if (repository == null) failNullCheck(0);
        //noinspection ConstantConditions
        if (commit == null) failNullCheck(1);
        this.repository = repository;
        this.commit = commit;
    }


    @Override
    @NotNull
    public ObjectReader getRepository() {
        ObjectReader repository = this.repository;
        if (repository == null) failNullCheck(2);
        return repository;
    }

    @Override
    public void runInBackground(@NotNull String message, @NotNull Preferences errorHandler, @NotNull Runnable task, @NotNull ErrorReporter callback) {
        //noinspection ConstantConditions
        if (message == null) failNullCheck(3);
        //noinspection ConstantConditions
        if (errorHandler == null) failNullCheck(4);
        //noinspection ConstantConditions
        if (task == null) failNullCheck(5);
        //noinspection ConstantConditions
        if (callback == null) failNullCheck(6);
        // No background thread is used; the task has finished when this method returns.
        task.run();
    }

    @Override
    @NotNull
    public byte[] getDiffBytes(@NotNull Repository7 threadContext, int completionContext, @Nullable Integer scheduler) throws RepositoryException {
        //noinspection ConstantConditions
        if (threadContext == null) failNullCheck(7);
        // The two null arguments are passed straight to readDiff. completionContext arrives as
        // maxDiffSize from CommitMessageComposer, so a limit of 1000 is passed as 1001.
        byte[] commitWalker = threadContext.readDiff(commit, null, null, completionContext + 1, scheduler);
        if (commitWalker == null) failNullCheck(8);
        return commitWalker;
    }

    /**
     * Codes 2 and 8 give IllegalStateException for a null result; the rest give
     * IllegalArgumentException, with codes 5 and 6 naming parameters 2 and 3.
     */
    private static void failNullCheck(int n) {
        String exceptionMessage = switch (n) {
            case 2, 8 -> "@NotNull method must not return null";
            default -> "Argument %s for @NotNull parameter must not be null";
        };
        final Object[] args = switch (n) {
            case 1, 4 -> new Object[]{"1"};
            case 2, 8 -> new Object[0];
            case 5 -> new Object[]{"2"};
            case 6 -> new Object[]{"3"};
            default -> new Object[]{"0"};
        };
        exceptionMessage = String.format(
                exceptionMessage,
                args
        );
        throw switch (n) {
            case 2, 8 -> new IllegalStateException(exceptionMessage);
            default -> new IllegalArgumentException(exceptionMessage);
        };
    }
}
