/*
 * Declares merge entry points for a handler that also creates TextFileSupport: merging one
 * TreeKey, which may return an EdtTask or null, or running a MergeRequest with environment
 * variables that finishes via a callback or writes to command output.
 */
package norterex;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface MergeHandler extends TextFileSupportFactory
{
	@Nullable
	EdtTask merge( @NotNull TreeKey key, @NotNull ErrorReporter reporter ) throws RepositoryException;

	void merge( @NotNull MergeRequest options, @NotNull Map<EnvVar, String> envVars, @NotNull ErrorReporter reporter, @NotNull Runnable onDone );

	void merge( @NotNull MergeRequest options, @NotNull Map<EnvVar, String> envVars, @NotNull CommandOutput output, @NotNull ErrorReporter reporter );
}
