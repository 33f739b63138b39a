/*
 * Declares a three-way merge over merged, editable and alternate paths, each with its own
 * TextFileSupport; it may return an EdtTask or null and can throw RepositoryException.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ThreeWayMergeHandler extends TextFileSupportFactory
{
	@Nullable
	EdtTask merge( @NotNull TreeKey key, @NotNull String title, @NotNull Path mergedPath, @NotNull Path editablePath, @NotNull Path alternatePath, @NotNull TextFileSupport textFileSupport, @NotNull TextFileSupport textFileSupport2, @NotNull TextFileSupport textFileSupport3, @Nullable MergeOptions options, @NotNull MergeListener mergeListener ) throws RepositoryException;
}
