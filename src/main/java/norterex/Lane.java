package norterex;

/**
 * A connector line of the graph: the edges along one first-parent chain share it. The key is the
 * lane's color index, the level the row where the lane starts.
 */
public final class Lane {
    private final int key;
    private final int level;

    Lane(int key, int level) {
        this.key = key;
        this.level = level;
    }

    public Integer getKey() {
        return key;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return "lane#" + key;
    }
}
