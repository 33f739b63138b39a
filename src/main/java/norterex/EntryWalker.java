package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Walks entries one at a time through advance; the getters then describe the current entry, per
 * tree where an index is taken.
 */
public interface EntryWalker {
    boolean advance() throws CorruptObjectException, MissingObjectException;

    byte[] getContent();

    String getName();

    @NotNull
    RelativePath getAttributes(PathDecoder options);

    @Nullable
    CommitId getObjectId(int index);

    int getTreeCount();

    @NotNull
    FileModeType getTypeAt(int index);

    boolean isSameAt(int indexA, int indexB);
}
