/*
 * Feeds compressed bytes from a pack to an Inflater in chunks of at most 8 KiB, starting where
 * setRange points, and can hash those bytes into a CRC.
 */
package norterex;

import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Inflater;

import org.jetbrains.annotations.Nullable;

class PackInflaterSource implements InflaterInput
{
    private final PackFile pack;
    private final byte[] buffer;
    private long position;
    private int length;
    private long end;
    @Nullable private CRC32 crc;

    public PackInflaterSource(final PackFile pack)
    {
        this.pack = pack;
        this.buffer = new byte[8192];
    }

    @Override
    public boolean fill(final Inflater inf)
            throws IOException
    {
        // Reads the expected length plus 128 bytes, capped by the buffer size and the file end.
        // For a length of 20 that is 148 bytes, and a count of zero at the end of the file makes
        // fill return false.
        final int cnt = Math.min(this.length + 128, (int) Math.min(this.end - this.position, this.buffer.length));
        this.pack.read(this.position, this.buffer, 0, cnt);
        inf.setInput(this.buffer, 0, cnt);
        this.position += cnt;
        return cnt > 0;
    }

    @Override
    public void finish(final Inflater inf)
    {
    }

    @Override
    public void update(final long dataLen)
    {
        if (this.crc != null)
        {
            // Hashes the first dataLen bytes of the chunk last read into the buffer.
            this.crc.update(this.buffer, 0, (int) dataLen);
        }
    }

    public void setRange(final long position, final int length, @Nullable final CRC32 crc)
    {
        Check.isTrue(length >= 0);
        this.position = position;
        this.length = length;
        // The upper bound is the end of the pack file, not the end of the object.
        this.end = this.pack.getLength();
        this.crc = crc;
    }
}
