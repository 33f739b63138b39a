/*
 * Walks a Chain's list of Buckets using a block index and an item index, moving past exhausted
 * blocks as it goes. It can remove the item it last returned. Every removal and insertion keeps
 * the bucket's totalWeight and the chain's itemCount in step. Insertion splits a bucket in half
 * once its size squared exceeds four times the chain's item count.
 */
package norterex;

import java.util.NoSuchElementException;

final class Cursor {
    final Chain chain;
    private int blockIndex, itemIndex;

    Cursor(Chain chain, int blockIndex) {
        this.chain = chain;
        this.blockIndex = blockIndex;
        this.itemIndex = 0;
    }

    /**
     * This changes the cursor state: it moves to the start of the next non-empty block. It
     * therefore leaves the cursor at a real item, or past the last bucket.
     */
    final boolean hasMore() {
        while (blockIndex < chain.buckets.size()
                && itemIndex == ((Bucket) chain.buckets.get(blockIndex)).items.size()) {
            blockIndex++;
            itemIndex = 0;
        }
        return blockIndex < chain.buckets.size();
    }

    final WeightedItem next() {
        if (!hasMore()) throw new NoSuchElementException();
        return (WeightedItem) ((Bucket) chain.buckets.get(blockIndex)).items.get(itemIndex++);
    }

    /**
     * Must follow next(). It removes the item at itemIndex-1 and steps back, so the following
     * next() returns the item that came after the removed one.
     */
    final void removeCurrent() {
        Bucket block = (Bucket) chain.buckets.get(blockIndex);
        WeightedItem removed = (WeightedItem) block.items.remove(--itemIndex);
        block.totalWeight -= removed.effectiveSize();
        chain.itemCount--;
    }

    private void insert(WeightedItem item) {
        Bucket block = (Bucket) chain.buckets.get(blockIndex);
        block.items.add(itemIndex++, item);
        block.totalWeight += item.effectiveSize();
        chain.itemCount++;
        // Split the block if blockSize² > 4 * itemCount
        long blockSq = (long) block.items.size() * block.items.size();
        long threshold = 4L * chain.itemCount;
        if (blockSq > threshold) split(block);
    }

    private void split(Bucket block) {
        int n = block.items.size();
        int half = n / 2;
        Bucket newBlock = new Bucket();
        // The upper half is added through addItem so the new bucket's weight is summed; that sum
        // is then subtracted from the old bucket.
        for (int i = half; i < n; i++) {
            newBlock.addItem((WeightedItem) block.items.get(i));
        }
        block.items.subList(half, n).clear();
        block.totalWeight -= newBlock.totalWeight;
        chain.buckets.add(blockIndex + 1, newBlock);
        // Keeps the cursor on the same item. For example n=9, half=4, itemIndex=6 moves the cursor
        // to the new block at index 2.
        if (itemIndex >= half) {
            blockIndex++;
            itemIndex -= half;
        }
    }
}
