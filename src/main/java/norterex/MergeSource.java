package norterex;

import org.jetbrains.annotations.NotNull;

/** What a merge action works on: the compare window's merge panel, compared with the session's options. */
final class MergeSource {
    @NotNull
    final CompareOptions options;
    @NotNull
    final AbstractMergePanel window;

    MergeSource(@NotNull CompareOptions options, @NotNull AbstractMergePanel window) {
        this.options = options;
        this.window = window;
    }
}
