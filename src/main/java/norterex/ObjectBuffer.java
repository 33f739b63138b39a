package norterex;

import java.io.IOException;

/**
 * A buffer that receives an inflated object.
 */
abstract class ObjectBuffer {
    abstract int getSize();

    /** Fills the buffer from the inflater, up to its size or the end of the stream. */
    abstract void readFrom(PackInflater reader) throws IOException;

    void release() {
    }
}
