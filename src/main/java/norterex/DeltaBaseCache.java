/*
 * Caches built delta-base objects by owner and pack offset in a direct-mapped table of 1024 slots.
 * A doubly linked list orders the entries from most to least recently used. A hit moves its entry
 * to the head. An insert replaces the entry in its slot, then evicts from the tail until the new
 * data fits the byte budget. The table, the list and usedBytes must change together, since
 * eviction finds an entry's slot by rehashing its offset.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

class DeltaBaseCache
{
    private final DeltaBaseCacheEntry[] slots;
    private final int maxBytes;
    @Nullable private DeltaBaseCacheEntry head;
    @Nullable private DeltaBaseCacheEntry tail;
    private int usedBytes;

    public DeltaBaseCache()
    {
        // The default budget is 10 << 20 = 10,485,760 bytes.
        this(10 << 20);
    }

    public DeltaBaseCache(final int maxBytes)
    {
        this.maxBytes = maxBytes;
        this.slots = new DeltaBaseCacheEntry[1024];
    }

    @Nullable
    public DeltaBase get(final Object db, final long offset)
    {
        // Each offset maps to a single slot, so a slot holding a different owner or offset after a
        // collision counts as a miss.
        final DeltaBaseCacheEntry e = this.slots[hash(offset)];
        if (e == null)
        {
            return null;
        }
        if (e.owner == db && e.offset == offset)
        {
            final DeltaBase p = e.base;
            if (p != null)
            {
                this.moveToHead(e);
                return p;
            }
        }
        return null;
    }

    public void put(final Object db, final long offset, final byte[] data, final int type)
    {
        // Data larger than the whole budget is never cached, and the slot is left untouched.
        if (data.length > this.maxBytes)
        {
            return;
        }
        final int slot = hash(offset);
        final DeltaBaseCacheEntry old = this.slots[slot];
        // Dropping the old occupant's bytes first means the eviction below measures only what
        // remains.
        if (old != null)
        {
            this.unlink(old);
            this.usedBytes -= old.base.data.length;
        }
        this.releaseMemory(data.length);
        final DeltaBaseCacheEntry e = new DeltaBaseCacheEntry(db, offset, new DeltaBase(data, type));
        this.slots[slot] = e;
        this.moveToHead(e);
        this.usedBytes += data.length;
    }

    private void releaseMemory(final int need)
    {
        // Evicts least recently used entries until the new data fits. With a budget of 100, 90
        // used and need 30, entries go until at most 70 bytes remain.
        while (this.usedBytes > this.maxBytes - need && this.tail != null)
        {
            final DeltaBaseCacheEntry del = this.tail;
            final int slot = hash(del.offset);
            Check.isTrue(this.slots[slot] == del);
            this.unlink(del);
            this.slots[slot] = null;
            this.usedBytes -= del.base.data.length;
            Check.isTrue(this.usedBytes >= 0);
        }
        if (this.usedBytes > 500 && this.tail == null)
        {
            System.out.println("CgPackDeltaBaseCache.releaseMemory");
        }
    }

    private void moveToHead(final DeltaBaseCacheEntry e)
    {
        this.unlink(e);
        e.previous = null;
        e.next = this.head;
        if (this.head != null)
        {
            this.head.previous = e;
        }
        else
        {
            this.tail = e;
        }
        this.head = e;
    }

    private void unlink(final DeltaBaseCacheEntry e)
    {
        final DeltaBaseCacheEntry p = e.previous;
        final DeltaBaseCacheEntry n = e.next;
        // An entry with no neighbours is either the only list entry or not linked at all, and only
        // the first case clears head and tail.
        if (p != null || n != null)
        {
            if (p != null)
            {
                p.next = n;
            }
            else {
                this.head = n;
            }
            if (n != null)
            {
                n.previous = p;
            }
            else {
                this.tail = p;
            }
        }
        else if (this.head == e)
        {
            Check.isTrue(this.tail == e);
            this.head = null;
            this.tail = null;
        }
    }

    private static int hash(final long pos) {
        // Keeps the low 10 bits of the offset, giving 0 to 1023; offset 1030 maps to slot 6.
        return (int)pos << 22 >>> 22;
    }
}
