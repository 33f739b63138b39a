package norterex;

import java.io.IOException;
import java.util.zip.Inflater;

/**
 * Feeds compressed bytes to an inflater.
 */
interface InflaterInput {
    /** Sets the next input; false if there is none left. */
    boolean fill(Inflater inflater) throws IOException;

    /** Called when the inflated stream has ended. */
    void finish(Inflater inflater);

    /** The first {@code dataLen} bytes of the last input were consumed. */
    void update(long dataLen);
}
