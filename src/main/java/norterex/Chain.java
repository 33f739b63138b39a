package norterex;

import java.util.ArrayList;

/**
 * A list of weighted items kept in buckets of about the square root of its size, so an item is inserted or removed
 * in a bucket without moving the others; a Cursor walks it and splits a bucket grown too large.
 */
final class Chain {
    final ArrayList buckets = new ArrayList();
    int itemCount;
}
