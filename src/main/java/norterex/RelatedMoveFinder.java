/*
 * Contract that classifies file paths as supported or ignored and, given base, ours and optional
 * theirs loaders for a file, returns a task or null.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RelatedMoveFinder extends TextFileSupportFactory {

    boolean isSupportedFile(String filePath);

    boolean isIgnoredFile(String filePath);

    @Nullable EdtTask findMove(@NotNull ConflictFileLoader base, @NotNull ConflictFileLoader ours, @Nullable ConflictFileLoader theirs, @NotNull String filePath, boolean isBinary, @NotNull ErrorReporter owner);
}
