package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public interface RepositoryFactory extends RepositoryListener
{
	/**
	 * Returns the settings to open the repository at the given path with.
	 */
	@NotNull OpenMode2 openRepository(@NotNull Path path, @NotNull ErrorReporter errorReporter);
}
