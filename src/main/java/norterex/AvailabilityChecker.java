/*
 * Answers whether a commit is in a repository and, when a remote matching the given hash is
 * configured, runs git fetch from it. Both methods open the repository detached by its path and
 * close it before returning or before git starts.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** Whether a SmartLink's commit is in a repository, fetching from the linked remote when it isn't. */
final class AvailabilityChecker implements RepositoryAvailabilityCheck {
    @NotNull
    private final MainFrameController controller;
    @NotNull
    private final FileSystemAccess fileSystem;
    @NotNull
    private final ErrorReporter reporter;

    AvailabilityChecker(@NotNull MainFrameController controller, @NotNull FileSystemAccess fileSystem,
                        @NotNull ErrorReporter reporter) {
        this.controller = controller;
        this.fileSystem = fileSystem;
        this.reporter = reporter;
    }

    @Override
    public boolean isAvailable(@NotNull Repository5 repository, @NotNull CommitId commitId) {
        // The try block closes the access, so each check opens the repository afresh.
        try (Repository6 access = Repository6.openDetached(repository.getPath(), fileSystem)) {
            return access.hasCommit(commitId);
        }
    }

    @Override
    public boolean isAvailableAfterFetch(@NotNull Repository5 repository, @NotNull String remoteHash,
                                         @NotNull Action3 sessionLog) throws RepositoryException {
        final Remote remote;
        try (Repository6 access = Repository6.openDetached(repository.getPath(), fileSystem)) {
            // The remote is looked up in the repository's config, and the repository is closed
            // again before git is started.
            remote = SmartLink.findRemote(Remotes.of(access.getConfig()), remoteHash);
        }
        final Path git = controller.state.getSettings().getGitSettings().getExecutable();
        // Without a matching remote or a configured git executable no fetch happens, and false
        // means nothing was tried.
        if (remote == null || git == null) {
            return false;
        }
        sessionLog.setText("Fetching " + remote.getName());
        final GitContext context = new GitContext(controller.context, git, new WorkPath(repository.getPath()), reporter);
        new GitCommand(context, new CommandContext() {
        }) {
        }.run(CommandLine2.of("fetch", new String[]{remote.getName()}), CommandOutput.NULL);
        // True only says that the fetch ran; this method does not check the commit again.
        return true;
    }
}
