/*
 * Builds file contents from both sides' lines and settings. Unlike the FileContents constructor,
 * it takes charsets as Labels, adds optional per-side labels and returns an untyped Object.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FileContentsFactory
  {
    Object createFileContents( @NotNull LineContents leftContents, @NotNull LineContents rightContents, boolean ignoresSpaces, boolean ignoresCase, @Nullable String lineEnding, @Nullable WriterFactory leftRange, @Nullable WriterFactory rightRange, @Nullable LineSeparatorWriter leftPatch, @Nullable LineSeparatorWriter rightPatch, @NotNull Labels leftEol, @NotNull Labels rightEol, @NotNull Labels leftCharset, @NotNull Labels rightCharset, @Nullable Labels leftLabel, @Nullable Labels rightLabel, boolean writesBom );
  }
