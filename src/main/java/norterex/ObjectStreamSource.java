package norterex;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the content of an object too large to hold in memory.
 */
interface ObjectStreamSource {
    InputStream openStream() throws IOException;
}
