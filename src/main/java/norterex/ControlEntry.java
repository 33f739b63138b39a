/*
 * Holds one control file entry as fixed values: its relative path, name, optional repository name
 * and URL, entry type and size. readConfiguration relies only on the repository name, which
 * resolveEntryFile resolves under the repository root and requires to be present.
 */
package norterex;

import java.net.URL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ControlEntry {
  
  private final RelativePath entry;
  private final String name;
  /**
   * May be null; resolveEntryFile throws a ControlFileException for such an entry.
   */
  private final String repositoryName;
  private final URL url;
  private final EntryType type;
  private final long size;
  
  public ControlEntry(@NotNull RelativePath entry, @NotNull String name, @Nullable String repositoryName, @Nullable URL url, EntryType type, long size) {
    this.entry = entry;
    this.name = name;
    this.repositoryName = repositoryName;
    this.url = url;
    this.type = type;
    this.size = size;
  }

  @NotNull
  public RelativePath getEntry() {
    return this.entry;
  }
  
  @NotNull
  public String getName() {
    return this.name;
  }

  @Nullable
  public String getRepositoryName() {
    return this.repositoryName;
  }
  
  @Nullable
  public URL getUrl() {
    return this.url;
  }

  @NotNull
  public EntryType getType() {
    return this.type;
  }
  
  public long getSize() {
    return this.size;
  }
}
