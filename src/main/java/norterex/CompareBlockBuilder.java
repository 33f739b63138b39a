/*
 * Computes a block-level comparison of two text sides, either as a queued background task or
 * through static helpers that parse each side and hand the work to DiffRefiner. A run records both
 * sides' revisions, reads their texts inside a guarded call, and takes its changes either from a
 * unique-block search or from the input's existing blocks. It then refines them and passes the
 * result, with itself, to the BlockConsumer. isUnchangedSince lets the consumer tell whether
 * either side moved past the recorded revisions. Parse failures go through a shared static
 * ErrorHandler, which rethrows by default.
 */
package norterex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompareBlockBuilder implements QueuedTask {

    /**
     * Shared by every instance and by the static helpers; only parseText calls it, and the default
     * rethrows the exception.
     */
    private static ErrorHandler errorHandler = ErrorHandler.RETHROWING;
    private final BlockConsumer blockConsumer;
    private final DiffInput inputs;
    private final CompareOptions options;
    private final boolean useMovedBlocks;
    /**
     * Revisions read at the start of runComparison; isUnchangedSince compares the sides' current
     * revisions against these two values.
     */
    private long leftRevision;
    private long rightRevision;

    public static void setErrorHandler(ErrorHandler errorHandler) {
        CompareBlockBuilder.errorHandler = errorHandler;
    }

    /**
     * Both languages may differ, the set starts empty, and the first flag comes from
     * TextDiffer.areCompatible on the two texts, while useMovedBlocks fills the second.
     */
    @NotNull
    public static FileContents2 compareTexts(@NotNull ItemList leftText, @NotNull ItemList rightText, @NotNull Language leftLanguage, @NotNull Language rightLanguage, @NotNull List changes, @NotNull CompareOptions options, boolean useMovedBlocks, @NotNull Monitor2 monitor1) throws CancelledException {
        return compareSides(leftText, rightText, leftLanguage, rightLanguage, changes, new HashSet(), options, TextDiffer.areCompatible(leftText, rightText), useMovedBlocks, monitor1);
    }

    /**
     * One language serves both sides, and the caller's set and both flags go to DiffRefiner.refine
     * unchanged.
     */
    @NotNull
    public static FileContents2 compareTextsWithSets(ItemList leftText, ItemList rightText, Language language, List changes, Set set, CompareOptions options, boolean discard1, boolean discard2, Monitor2 monitor1) throws CancelledException {
        return compareSides(leftText, rightText, language, language, changes, set, options, discard1, discard2, monitor1);
    }

    @NotNull
    public static DocumentSide parseText(@NotNull ItemList contents, @NotNull Language language) {
        // On a ConsistencyException the handler runs first: with the rethrowing default the
        // exception propagates, otherwise the text is parsed again with Language.None so a side is
        // still returned.
        try {
            return DocumentSide.create(contents, language);
        } catch (ConsistencyException exception) {
            errorHandler.handle(exception);
            return DocumentSide.create(contents, Language.None);
        }
    }

    /**
     * Skips parsing and works on already built sides, using an immutable empty set and deriving
     * the compatibility flag from their lines.
     */
    @NotNull
    public static FileContents2 compareSnapshots(@NotNull DocumentSide left, @NotNull DocumentSide right, @NotNull List changes, @NotNull CompareOptions options, boolean useMovedBlocks, @NotNull Monitor2 monitor1) throws CancelledException {
        return DiffRefiner.refine(left, right, changes, Set.of(), options, TextDiffer.areCompatible(left.lines, right.lines), useMovedBlocks, monitor1);
    }

    public CompareBlockBuilder(@NotNull BlockConsumer blockConsumer, @NotNull DiffInput inputs, boolean useMovedBlocks, CompareOptions options) {
        this.blockConsumer = blockConsumer;
        this.inputs = inputs;
        this.useMovedBlocks = useMovedBlocks;
        this.options = options;
    }

    @Override
    public final String getName() {
        return "Compare-Block-Builder";
    }

    @Override
    public final void run(@NotNull CancelToken token) {
        // CancelledException is raised by the monitor built in runComparison and is swallowed
        // here, so a cancelled run ends without calling the consumer.
        try {
            runComparison(token);
        } catch (CancelledException exception) {
        }
    }

    // true while neither side has changed since the comparison was started
    final boolean isUnchangedSince()  {
        long left = inputs.getLeft().getRevision();
        long right = inputs.getRight().getRevision();
        return left == leftRevision && right == rightRevision;
    }

    /**
     * runComparison passes a null executor and treats a null result as nothing to compare.
     */
    @Nullable
    protected TextComparisonFactory runGuarded(@NotNull Supplier supplier, @Nullable EdtExecutor edt) {
        return (TextComparisonFactory)Cleanup.call(supplier, edt);
    }

    private void runComparison(@NotNull CancelToken token) throws CancelledException {
        // Revisions are stored before the texts are read, so any edit after this point makes
        // isUnchangedSince false even if the texts were already captured.
        leftRevision = inputs.getLeft().getRevision();
        rightRevision = inputs.getRight().getRevision();
        // Carries the compatibility flag out of the lambda, which cannot assign a local variable.
        BooleanRef discard = new BooleanRef(false);
        // The local named inputs shadows the field, so the field is reached through this.inputs
        // from here on.
        TextComparisonFactory inputs = runGuarded(() -> {
            // The revisions are checked again inside the guarded call, and disposed inputs are
            // skipped; either case returns null and ends the run.
            if(!isUnchangedSince()) {
                return null;
            }
            if(this.inputs.isDisposed()) {
                return null;
            }
            DiffSide left = this.inputs.getLeft();
            DiffSide right = this.inputs.getRight();
            ItemList leftText = left.getText();
            ItemList rightText = right.getText();
            discard.set(TextDiffer.areCompatible(leftText, rightText));
            return new TextComparisonFactory(leftText, rightText);
        }, null);
        if(inputs == null) {
            return;
        }
        // Progress values are ignored; each callback only checks the token and throws
        // CancelledException, which run swallows.
        Monitor2 monitor = progress -> {
            if(token.isCancelled()) {
                throw new CancelledException();
            }
        };
        List changes;
        // With moved blocks the changes come from a unique-block search over the captured texts;
        // otherwise a copy of the input's current blocks is used, so this run works on its own
        // list.
        if(useMovedBlocks) {
            UniqueBlocksFinder finder = new UniqueBlocksFinder(inputs, ComparisonSettings.DEFAULT, monitor, options.getNoWhitespaceOptions());
            changes = finder.find();
        } else {
            changes = new ArrayList<>(this.inputs.getBlocks());
        }
        Language options1 = this.inputs.getOptions();
        // The second flag is always true here, whereas compareTexts passes useMovedBlocks in that
        // position.
        FileContents2 result = compareTextsWithSets(inputs.getLeft(), inputs.getRight(), options1, changes, new HashSet(), options, discard.get(), true, monitor);
        // Indents are passed as null, and the builder passes itself so the consumer can check
        // which task produced the result and whether it is stale.
        blockConsumer.accept(result.getChanges(), null, result.getChangeList(), this);
    }

    @NotNull
    private static FileContents2 compareSides(ItemList leftText, ItemList rightText, Language leftLanguage, Language rightLanguage, List changes, Set set, CompareOptions options, boolean discard1, boolean discard2, Monitor2 monitor) throws CancelledException {
        // Each side is parsed separately, so when the handler does not rethrow, a parse failure
        // falls back to Language.None for that side only.
        DocumentSide snapshot1 = parseText(leftText, leftLanguage);
        DocumentSide snapshot2 = parseText(rightText, rightLanguage);
        return DiffRefiner.refine(snapshot1, snapshot2, changes, set, options, discard1, discard2, monitor);
    }
}
