/*
 * Immutable record of a changed path and its scope, stamped with creation time and a global
 * sequence number. Every constructed event is also kept in a bounded static list of recent events.
 */
package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public final class FileEvent {
  private final static LinkedList<FileEvent> RECENT_EVENTS = new LinkedList<>();
  private final static int CACHE_SIZE = Settings.getInt("fileMonitor.eventCacheSize", 100, Integer.MAX_VALUE, 5000);
  /**
   * Next sequence to assign, starting at 0; read and advanced only under the class lock.
   */
  private static long sequenceCounter;

  private final Path path;
  private final WatchScope kind;
  private final long time;
  private final long sequence;

  public static long currentSequence() {
    synchronized (FileEvent.class) {
      return sequenceCounter;
    }
  }

  public static synchronized List<FileEvent> getRecentEvents() {
    return new ArrayList<>(RECENT_EVENTS);
  }

  public FileEvent(Path path, WatchScope kind) {
    this.path = path;
    this.kind = kind;
    this.time = System.currentTimeMillis();

    // Numbering and caching share one lock, so list order matches sequence order. With CACHE_SIZE
    // 3, the fourth event evicts the first.
    synchronized (FileEvent.class) {
      this.sequence = sequenceCounter++;
      RECENT_EVENTS.add(this);
      while (RECENT_EVENTS.size() > CACHE_SIZE) {
        RECENT_EVENTS.removeFirst();
      }
    }
  }

  @Override
  public String toString() {
    return "FileEvent: " + path + " (" + kind + ")";
  }

  @Override
  public int hashCode() {
    return path.hashCode();
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    // Equality uses path and kind only, so events for the same change at different times are
    // equal; hashCode uses path alone, which stays consistent with that.
    if (obj == null || obj.getClass() != FileEvent.class) return false;

    final FileEvent e = (FileEvent) obj;
    return e.path.equals(path) && e.kind.equals(kind);
  }

  public Path getPath() {
    return path;
  }

  public WatchScope getKind() {
    return kind;
  }

  public long getTime() {
    return time;
  }

  public long getSequence() {
    return sequence;
  }
}
