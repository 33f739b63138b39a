package norterex;

import java.io.IOException;

/** A file monitor watching one work tree; closing it stops the watch. */
public interface MonitorHandle {
    void close() throws IOException;
}
