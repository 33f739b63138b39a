/*
 * Exposes an inflated object held in a direct buffer as input streams.
 */
package norterex;

import java.io.InputStream;
import java.nio.ByteBuffer;

class PackObjectStream implements ObjectStreamSource
{
    final ByteBuffer buffer;
    final DirectObjectBuffer object;
    final PackFile pack;

    PackObjectStream(final PackFile pack, final ByteBuffer buffer, final DirectObjectBuffer object)
    {
        this.pack = pack;
        this.buffer = buffer;
        this.object = object;
    }

    @Override
    public InputStream openStream()
    {
        // Each call gets its own read-only view rewound to the start, so every stream reads the
        // whole object and none moves the shared buffer's position.
        final ByteBuffer readOnlyBuffer = this.buffer.asReadOnlyBuffer();
        readOnlyBuffer.rewind();
        return new ByteBufferInputStream(readOnlyBuffer);
    }
}
