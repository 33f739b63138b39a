/*
 * Creates the per-side diff view nodes for the inner-changes model and copies their file state.
 * The base class calls createCopy and copyState with its general types, and each override casts
 * them to the inner-changes types before forwarding to newInstance or copyWithDiffs. Both paths
 * therefore need an InnerChangesModel as the model and an InnerChangesState as the state. Any
 * other subtype makes the cast throw ClassCastException.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class InnerChangesFactory extends ChangesNodeBase {
    /**
     * recalcLimit goes straight to the base class. InnerChangesModel.createSidePanel passes its
     * configured on-the-fly recalculation limit here.
     */
    protected InnerChangesFactory(@NotNull Side2 side, @NotNull InnerChangesModel model, int recalcLimit) {
        super(side, model, recalcLimit);
    }

    // Only the contents are replaced; all other settings are taken from the given state.
    protected @NotNull InnerChangesState copyWithDiffs(@NotNull InnerChangesState options,
                                                       @NotNull LineContents leftContents,
                                                       @NotNull LineContents rightContents,
                                                       boolean leftRange,
                                                       boolean rightPatch,
                                                       @Nullable String preservesBom,
                                                       @Nullable WriterFactory writesBom,
                                                       @Nullable WriterFactory leftCharset,
                                                       @Nullable LineSeparatorWriter rightCharset,
                                                       @Nullable LineSeparatorWriter leftTree,
                                                       @NotNull Labels rightTree,
                                                       @NotNull Labels leftCompatibleEol) {
        // Reader and path come from the given state's content key, so the copy is keyed by the
        // same reader and path as the original. The new contents fill the two content slots, and
        // the remaining constructor slots are filled positionally from the given state's fields. A
        // change to the InnerChangesState constructor order must be mirrored here.
        return new InnerChangesState(options.contentKey.getReader(),
                options.contentKey.getPath(),
                leftContents,
                rightContents,
                options.ignoresSpaces,
                options.ignoresCase,
                options.lineEndingName,
                options.leftRange,
                options.rightRange,
                options.leftPatch,
                options.rightPatch,
                options.leftEol,
                options.rightEol,
                options.sourcePath,
                options.targetPath,
                options.displayName,
                options.move,
                options.moveValidation,
                options.leftTree,
                options.rightTree,
                options.writesBom,
                options.leftCharset,
                options.rightCharset);
    }

    /**
     * Factory hook used by createCopy. It takes the limit before the model, whereas the
     * constructor takes the model before the limit, so the arguments are reordered here.
     */
    protected @NotNull InnerChangesFactory newInstance(@NotNull Side2 changeKind,
                                                       int maxLines,
                                                       @NotNull InnerChangesModel model) {
        return new InnerChangesFactory(changeKind, model, maxLines);
    }

    /**
     * The model must be an InnerChangesModel or the cast throws ClassCastException. The new node
     * is built through newInstance with the same side and line limit.
     */
    @Override
    protected @NotNull ChangesNodeBase createCopy(@NotNull Side2 changeKind,
                                                  int maxLines,
                                                  @NotNull ChangesViewModel model) {
        return newInstance(changeKind, maxLines, (InnerChangesModel) model);
    }

    /**
     * Passes every argument to copyWithDiffs in the same order. The state must be an
     * InnerChangesState for the cast to succeed.
     */
    @Override
    protected @NotNull FileContents copyState(@NotNull FileContents state,
                                              @NotNull LineContents leftContents,
                                              @NotNull LineContents rightContents,
                                              boolean leftRange,
                                              boolean rightCharset,
                                              @Nullable String lineEndingName,
                                              @Nullable WriterFactory writesBom,
                                              @Nullable WriterFactory leftCharset,
                                              @Nullable LineSeparatorWriter rightBlocks,
                                              @Nullable LineSeparatorWriter leftPatch,
                                              @NotNull Labels leftCompatibleEol,
                                              @NotNull Labels rightCompatibleEol) {
        return copyWithDiffs((InnerChangesState) state,
                leftContents,
                rightContents,
                leftRange,
                rightCharset,
                lineEndingName,
                writesBom,
                leftCharset,
                rightBlocks,
                leftPatch,
                leftCompatibleEol,
                rightCompatibleEol);
    }
}
