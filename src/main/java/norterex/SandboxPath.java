/*
 * Pairs a relative config path with the path the file system resolves it to. Resolution happens
 * once in the constructor, and cleanup deletes the same relative path through that file system.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

final class SandboxPath
{
	@NotNull
	private final AgentFileSystem launcher;
	@NotNull
	private final RelativePath config;
	@NotNull
	private final Path sandboxPath;

	SandboxPath(@NotNull AgentFileSystem launcher, @NotNull RelativePath config)
	{
		this.launcher = launcher;
		this.config = config;
		sandboxPath = launcher.resolvePath(config);
	}

	@NotNull
	Path getPath()
	{
		return sandboxPath;
	}

	final void cleanup() throws IOException
	{
		launcher.delete(config);
	}
}
