package norterex;

import org.jetbrains.annotations.Nullable;

/** The file pair a cached move input belongs to. */
record CacheKey(@Nullable RelativePath leftPath, @Nullable RelativePath rightPath) {
}
