package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Stages the files (git add) of one repository: a conflicted file so becomes resolved with its current contents. */
final class StageFileCommand implements ViewFactory {
    private static final int LOCK_ATTEMPTS = 20;
    @NotNull
    private final List<TreeKey> files;
    @NotNull
    private final ErrorReporter reporter;

    StageFileCommand(@NotNull List<TreeKey> files, @NotNull ErrorReporter reporter) {
        this.files = files;
        this.reporter = reporter;
    }

    @Nullable
    @Override
    public EdtTask run(@NotNull ClientEnvironmentFactory clientFactory, @NotNull Action3 progress, @NotNull CancelToken cancel,
                       @NotNull ErrorReporter errorReporter) throws RepositoryException {
        runOnFiles(clientFactory, files, cancel, "add");
        return null;
    }

    /** Runs the git command with the files' paths (all in the first file's repository). */
    static void runOnFiles(@NotNull ClientEnvironmentFactory clientFactory, @NotNull List<TreeKey> files, @NotNull CancelToken cancel,
                           @NotNull String... command) throws RepositoryException {
        if (files.isEmpty()) {
            return;
        }
        final List<String> arguments = new ArrayList<>(List.of("--literal-pathspecs"));
        arguments.addAll(List.of(command));
        arguments.add("--");
        files.forEach(file -> arguments.add(file.getPath().getPath()));
        for (int attempt = 1; ; attempt++) {
            try (Repository7 client = clientFactory.createClientEnvironment(new RepositoryLocation(files.getFirst().getReader().getPath()))) {
                client.run(CommandOutput.NULL, cancel, arguments.toArray(new String[0]));
                return;
            } catch (RepositoryException e) {
                // the tab's refresh (git status) holds the index lock for a moment; git takes it before changing anything, so run again
                if (attempt == LOCK_ATTEMPTS || cancel.isCancelled() || !isIndexLocked(e)) {
                    throw e;
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RepositoryException(e);
            }
        }
    }

    private static boolean isIndexLocked(@NotNull RepositoryException e) {
        return e.getUserDetails() != null && e.getUserDetails().contains("index.lock': File exists");
    }

    @Override
    public String toString() {
        return "Stage " + files.size() + " file(s)";
    }
}
