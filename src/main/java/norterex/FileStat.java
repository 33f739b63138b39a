package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * The stat data of a file as the working-tree scan compares it with the index: kind, size, times in nanoseconds,
 * executable bit and the target of a symbolic link. One instance is filled again for each entry.
 */
final class FileStat {
    FileKind kind;
    long size;
    long mtime;
    long ctime;
    boolean executable;
    @Nullable
    String symlinkTarget;
}
