/*
 * Fixed set of named compaction modes; the private constructor keeps these three constants the
 * only instances.
 */
package norterex;

public final class CompactionMode extends NamedEnum {
    public static final CompactionMode FULL_GRAPH = new CompactionMode("fullGraph");
    public static final CompactionMode FIRST_PARENT_COMPACTION = new CompactionMode("firstParentCompaction");
    public static final CompactionMode FIRST_PARENT_ONLY = new CompactionMode("firstParentOnly");

    private CompactionMode(String name) {
        super(name);
    }
}
