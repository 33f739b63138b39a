package norterex;

import org.jetbrains.annotations.Nullable;

/** Where a moved block's other end lies: in the shown file's own model, or in the compared contents of another file. */
final class ModelRef {
    @Nullable private final MoveMatchSource model;

    ModelRef(@Nullable MoveMatchSource model) {
        this.model = model;
    }

    /** Whether the other end is in the shown file. */
    boolean isCurrent() {
        return model == null;
    }

    /** The other file's contents, for a block whose other end lies there. */
    @Nullable
    MoveMatchSource getModel() {
        return model;
    }
}
