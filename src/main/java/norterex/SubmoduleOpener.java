package norterex;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** Opens a submodule of the shown repository as a tab of the window, next to the repository's tab. */
final class SubmoduleOpener {
    private SubmoduleOpener() {
    }

    static void open(@NotNull SubmoduleRef submodule, @NotNull ConversationRef repository, @NotNull OpenSubmoduleHandler handler,
                     @NotNull ErrorReporter reporter) {
        handler.open(new OpenSubmoduleHandler.Submodule() {
            @NotNull
            @Override
            public Path getPath() {
                return repository.getPath();
            }

            @NotNull
            @Override
            public Path resolve(@NotNull ErrorReporter reporter) throws CommandFailedException {
                final Path folder = RelativePath.resolveIn(repository.getPath(), submodule.getPath());
                // a submodule that was never checked out (git submodule update) has an empty folder without .git
                if (!Files.exists(folder.resolve(".git"))) {
                    throw new CommandFailedException("The submodule '" + submodule.getPath() + "' is not initialized.");
                }
                return folder;
            }
        }, reporter);
    }
}
