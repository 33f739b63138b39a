/*
 * Indexed view of entries: each index below size() gives a relative path, and readEntry may return
 * null or throw IOException.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface EntrySource {
  @NotNull
  RelativePath getEntryData(int index);

  @Nullable
  PathEntry readEntry(int index) throws IOException;

  int size();
}
