package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The two versions of an image file the image diff shows; null for a side the file is missing on or not an image. */
final class ImageDiffInput {
    /** The file: a new file resets zoom and blending, the same file shown again keeps them. */
    @NotNull
    final Object key;
    @Nullable
    final LoadedImage left;
    @Nullable
    final LoadedImage right;

    ImageDiffInput(@NotNull Object key, @Nullable LoadedImage left, @Nullable LoadedImage right) {
        this.key = key;
        this.left = left;
        this.right = right;
    }
}
