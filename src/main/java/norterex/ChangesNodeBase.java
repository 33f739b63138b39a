package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The panel beside an editable side of the changes view. Subclasses copy the model's file state
 * with new side contents, so that edits up to {@code recalcLimit} lines are compared again.
 */
abstract class ChangesNodeBase implements DiffViewBuilder {
    @NotNull
    protected final Side2 side;
    @NotNull
    protected final ChangesViewModel model;
    protected final int recalcLimit;

    protected ChangesNodeBase(@NotNull Side2 side, @NotNull ChangesViewModel model, int recalcLimit) {
        this.side = side;
        this.model = model;
        this.recalcLimit = recalcLimit;
    }

    @NotNull
    protected abstract ChangesNodeBase createCopy(@NotNull Side2 side, int maxLines, @NotNull ChangesViewModel model);

    @NotNull
    protected abstract FileContents copyState(@NotNull FileContents state,
                                              @NotNull LineContents leftContents,
                                              @NotNull LineContents rightContents,
                                              boolean leftEditable,
                                              boolean rightEditable,
                                              @Nullable String notEditableReason,
                                              @Nullable WriterFactory leftWriter,
                                              @Nullable WriterFactory rightWriter,
                                              @Nullable LineSeparatorWriter leftSeparator,
                                              @Nullable LineSeparatorWriter rightSeparator,
                                              @NotNull Labels leftEol,
                                              @NotNull Labels rightEol);

    /** Each view model gets its own copy of the panel. */
    @Override
    public DiffViewBuilder configure(DiffViewModel viewModel) {
        return createCopy(side, recalcLimit, model);
    }
}
