/*
 * Holds the result of a token alignment: the compared pair, the changed regions as found and as
 * split for display, and the line count of each text. Every value is set once in the constructor.
 * Several getters are aliases: getPair and getSequences, getChunks and getPrimaryChunks, getBlocks
 * and getSecondaryChunks, getLeftLineCount and getPrimaryInfo, and getRightLineCount and
 * getSecondaryInfo.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The token alignment of two texts: the changed regions in canonical token indexes, once as found
 * and once split and grouped for display, with the line counts of both texts.
 */
public final class AlignmentResult {
    private final CharSequencePair pair;
    private final List<DiffChunk> canonical;
    private final List<DiffChunk> blocks;
    private final int leftLineCount;
    private final int rightLineCount;

    /**
     * The lists are stored as given, not copied, so changing one after construction changes what
     * the getters return.
     */
    public AlignmentResult(@NotNull CharSequencePair pair, @NotNull List canonical, @NotNull List blocks, int leftLineCount, int rightLineCount) {
        this.pair = pair;
        this.canonical = canonical;
        this.blocks = blocks;
        this.leftLineCount = leftLineCount;
        this.rightLineCount = rightLineCount;
    }

    @NotNull
    public CharSequencePair getPair() {
        return pair;
    }

    @NotNull
    public CharSequencePair getSequences() {
        return pair;
    }

    @NotNull
    public List<DiffChunk> getBlocks() {
        return blocks;
    }

    @NotNull
    public List<DiffChunk> getChunks() {
        return canonical;
    }

    @NotNull
    public List<DiffChunk> getPrimaryChunks() {
        return canonical;
    }

    @NotNull
    public List<DiffChunk> getSecondaryChunks() {
        return blocks;
    }

    public int getLeftLineCount() {
        return leftLineCount;
    }

    public int getRightLineCount() {
        return rightLineCount;
    }

    public int getPrimaryInfo() {
        return leftLineCount;
    }

    public int getSecondaryInfo() {
        return rightLineCount;
    }
}
