package norterex;

/** Where a labelled chunk lies in the compact lines: its index there, its full line and how many lines it spans. */
final class ChunkPosition {
    final int index;
    final int line;
    final int lineCount;

    ChunkPosition(int index, int line, int lineCount) {
        this.index = index;
        this.line = line;
        this.lineCount = lineCount;
    }
}
