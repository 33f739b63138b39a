/*
 * Holds one set of comparison settings and turns it into the objects the differ uses: a whitespace
 * and case configuration for line matching, and an inner-line comparator chosen by the word diff
 * mode. Inner-line tuning values default to property values read once when the class is
 * initialized. The constructor chain fills in those defaults for callers that pass fewer
 * arguments. All fields are final; withSearchLimits returns a new instance, and isEquivalent
 * compares two instances field by field.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class CompareOptions {
    /**
     * The property holds a percentage, so a stored value of 50 becomes 0.5 here.
     */
    static final double DEFAULT_INNER_CHANGE_THRESHOLD = new InnerlineChangeThresholdProp().getValue() / 100.0;
    static final int DEFAULT_INNER_MAX_COMPUTATION_STEPS = new InnerlineMaxStepsProp().getValue();
    /**
     * These private limits are not instance fields, so every comparator built by createComparator
     * gets the same values whatever the instance.
     */
    private static final int DEFAULT_INNER_SEARCH_DISTANCE = new InnerlineChangeMinLinesProp().getValue();
    static final int DEFAULT_INNER_SMALL_IDENTICAL_THRESHOLD = new InnerlineSmallEqualProp().getValue();
    private static final int DEFAULT_INNER_SEARCH_LIMIT = new InnerlineSmallDifferentProp().getValue();
    private static final int DEFAULT_INNER_SEARCH_TOKENS_LIMIT = new InnerlineNeighbourhoodSizeProp().getValue();
    static final int DEFAULT_INNER_SEARCH_DISTANCE_THRESHOLD = new InnerlineSearchDistanceProp().getValue();
    static final int DEFAULT_INNER_SEARCH_MIN_TOKENS = new InnerlineSearchMinTokensProp().getValue();
    /**
     * Default set: no whitespace ignoring, case, line-ending and inner-line trimming all off,
     * syntax-based inner-line mode, and block options built with true.
     */
    public static final CompareOptions DEFAULT_OPTIONS = new CompareOptions(WhitespaceIgnoreMode.none, false, false, false, WordDiffMode.SYNTAX, new DiffOptions2(true));
    private final WhitespaceIgnoreMode whitespaceIgnoreType;
    private final boolean ignoreCaseChanges;
    private final boolean ignoreLineEndings;
    private final boolean trimInnerLineChanges;
    private final WordDiffMode innerLineComparisonType;
    private final DiffOptions2 compareBlockBuildOptions;
    private final boolean innerShiftChanges;
    private final double innerChangeThreshold;
    private final int innerSmallIdenticalEqualThreshold;
    private final int innerMaxComputationSteps;
    private final int innerSearchDistanceThreshold;
    private final int innerSearchDistanceThresholdMinTokens;

    public static boolean isEquivalent(@NotNull CompareOptions left, @NotNull CompareOptions right) {
        // Block build options are compared through their coalesce and refine getters rather than
        // by identity, and the threshold doubles are compared exactly, so 0.5 and 0.49999 count as
        // different.
        return left.whitespaceIgnoreType == right.whitespaceIgnoreType && left.ignoreCaseChanges == right.ignoreCaseChanges && left.ignoreLineEndings == right.ignoreLineEndings && left.trimInnerLineChanges == right.trimInnerLineChanges && left.innerLineComparisonType == right.innerLineComparisonType && left.compareBlockBuildOptions.getCoalesceNearbyChangeBlocks() == right.compareBlockBuildOptions.getCoalesceNearbyChangeBlocks() && left.compareBlockBuildOptions.getRefineBlocks() == right.compareBlockBuildOptions.getRefineBlocks() && left.innerShiftChanges == right.innerShiftChanges && left.innerChangeThreshold == right.innerChangeThreshold && left.innerSmallIdenticalEqualThreshold == right.innerSmallIdenticalEqualThreshold && left.innerMaxComputationSteps == right.innerMaxComputationSteps && left.innerSearchDistanceThreshold == right.innerSearchDistanceThreshold && left.innerSearchDistanceThresholdMinTokens == right.innerSearchDistanceThresholdMinTokens;
    }

    public CompareOptions(WhitespaceIgnoreMode whitespaceIgnoreType, boolean ignoreCaseChanges, boolean ignoreLineEndings, boolean trimInnerLineChanges, WordDiffMode innerLineComparisonType, DiffOptions2 compareBlockBuildOptions) {
        // Shortest form: enables inner shift changes and takes the default threshold and
        // small-identical values, then continues down the chain.
        this(whitespaceIgnoreType, ignoreCaseChanges, ignoreLineEndings, trimInnerLineChanges, innerLineComparisonType, compareBlockBuildOptions, true, DEFAULT_INNER_CHANGE_THRESHOLD, DEFAULT_INNER_SMALL_IDENTICAL_THRESHOLD);
    }

    public CompareOptions(WhitespaceIgnoreMode whitespaceIgnoreType, boolean ignoreCaseChanges, boolean ignoreLineEndings, boolean trimInnerLineChanges, WordDiffMode innerLineComparisonType, DiffOptions2 compareBlockBuildOptions, boolean innerShiftChanges, double innerChangeThreshold, int innerSmallIdenticalEqualThreshold) {
        // Each longer overload adds one more explicit value and forwards defaults for the rest,
        // ending in the full constructor.
        this(whitespaceIgnoreType, ignoreCaseChanges, ignoreLineEndings, trimInnerLineChanges, innerLineComparisonType, compareBlockBuildOptions, innerShiftChanges, innerChangeThreshold, innerSmallIdenticalEqualThreshold, DEFAULT_INNER_MAX_COMPUTATION_STEPS);
    }

    public CompareOptions(WhitespaceIgnoreMode whitespaceIgnoreType, boolean ignoreCaseChanges, boolean ignoreLineEndings, boolean trimInnerLineChanges, WordDiffMode innerLineComparisonType, DiffOptions2 compareBlockBuildOptions, boolean innerShiftChanges, double innerChangeThreshold, int innerSmallIdenticalEqualThreshold, int innerMaxComputationSteps) {
        this(whitespaceIgnoreType, ignoreCaseChanges, ignoreLineEndings, trimInnerLineChanges, innerLineComparisonType, compareBlockBuildOptions, innerShiftChanges, innerChangeThreshold, innerSmallIdenticalEqualThreshold, innerMaxComputationSteps, DEFAULT_INNER_SEARCH_DISTANCE_THRESHOLD, DEFAULT_INNER_SEARCH_MIN_TOKENS);
    }

    public CompareOptions(WhitespaceIgnoreMode whitespaceIgnoreType, boolean ignoreCaseChanges, boolean ignoreLineEndings, boolean trimInnerLineChanges, WordDiffMode innerLineComparisonType, DiffOptions2 compareBlockBuildOptions, boolean innerShiftChanges, double innerChangeThreshold, int innerSmallIdenticalEqualThreshold, int innerMaxComputationSteps, int innerSearchDistanceThreshold, int innerSearchDistanceThresholdMinTokens) {
        this.whitespaceIgnoreType = whitespaceIgnoreType;
        this.ignoreCaseChanges = ignoreCaseChanges;
        this.ignoreLineEndings = ignoreLineEndings;
        this.trimInnerLineChanges = trimInnerLineChanges;
        this.innerLineComparisonType = innerLineComparisonType;
        this.compareBlockBuildOptions = compareBlockBuildOptions;
        this.innerShiftChanges = innerShiftChanges;
        this.innerChangeThreshold = innerChangeThreshold;
        this.innerSmallIdenticalEqualThreshold = innerSmallIdenticalEqualThreshold;
        this.innerMaxComputationSteps = innerMaxComputationSteps;
        this.innerSearchDistanceThreshold = innerSearchDistanceThreshold;
        this.innerSearchDistanceThresholdMinTokens = innerSearchDistanceThresholdMinTokens;
    }

    @Override
    public String toString() {
        return "whitespaceIgnoreType=" + this.whitespaceIgnoreType + ";ignoreCaseChanges=" + this.ignoreCaseChanges + ";ignoreLineEndings=" + this.ignoreLineEndings + ";trimInnerLineChanges=" + this.trimInnerLineChanges + ";innerLineComparisonType=" + this.innerLineComparisonType + ";compareBlockBuildOptions=(" + this.compareBlockBuildOptions + ");innerShiftChanges=" + this.innerShiftChanges + ";innerChangeThreshold=" + this.innerChangeThreshold + ";innerSmallIdenticalEqualThreshold=" + this.innerSmallIdenticalEqualThreshold + ";innerMaxComputationSteps=" + this.innerMaxComputationSteps + ";innerSearchDistanceThreshold=" + this.innerSearchDistanceThreshold + ";innerSearchDistanceThresholdMinTokens=" + this.innerSearchDistanceThresholdMinTokens;
    }

    public AlignmentStrategy createComparator(boolean debugOutput) {
        // Syntax mode gets a line alignment strategy that only learns whether any whitespace is
        // ignored; other modes get a token-based differ with the full whitespace mode, or a
        // NullComparator when the mode yields no tokenizer factory.
        if (this.innerLineComparisonType.isSyntax()) {
            return new LineAlignmentStrategy(this.whitespaceIgnoreType != WhitespaceIgnoreMode.none, this.innerShiftChanges, this.trimInnerLineChanges, debugOutput, this.innerChangeThreshold, DEFAULT_INNER_SEARCH_DISTANCE, this.innerSmallIdenticalEqualThreshold, DEFAULT_INNER_SEARCH_LIMIT, DEFAULT_INNER_SEARCH_TOKENS_LIMIT, this.innerMaxComputationSteps, this.innerSearchDistanceThreshold, this.innerSearchDistanceThresholdMinTokens);
        }
        TokenizerFactory tokenizerFactory = this.innerLineComparisonType.createMatcher();
        if (tokenizerFactory == null) {
            return new NullComparator();
        }
        return new TextDiffer(tokenizerFactory, this.whitespaceIgnoreType, this.innerShiftChanges, this.trimInnerLineChanges, debugOutput, this.innerChangeThreshold, DEFAULT_INNER_SEARCH_DISTANCE, this.innerSmallIdenticalEqualThreshold, DEFAULT_INNER_SEARCH_LIMIT, DEFAULT_INNER_SEARCH_TOKENS_LIMIT, this.innerMaxComputationSteps, this.innerSearchDistanceThreshold, this.innerSearchDistanceThresholdMinTokens);
    }

    @NotNull
    public CompareOptions withSearchLimits(int leftRight, int rightLeft) {
        // The two arguments replace the search distance threshold and its minimum token count in
        // that order; every other setting is copied.
        return new CompareOptions(this.whitespaceIgnoreType, this.ignoreCaseChanges, this.ignoreLineEndings, this.trimInnerLineChanges, this.innerLineComparisonType, this.compareBlockBuildOptions, this.innerShiftChanges, this.innerChangeThreshold, this.innerSmallIdenticalEqualThreshold, this.innerMaxComputationSteps, leftRight, rightLeft);
    }

    @NotNull
    public DiffOptions2 getBlockBuildOptions() {
        return this.compareBlockBuildOptions;
    }

    public ComparisonSettings getWhitespaceOptions() {
        boolean syntax = this.innerLineComparisonType.isSyntax();
        // Ignoring all whitespace is dropped in syntax mode. Traced: all without syntax gives
        // ignoreAll and ignoreOuter true, all with syntax gives both false, leading_and_trailing
        // gives only ignoreOuter true, and none gives both false.
        boolean ignoreAll = this.whitespaceIgnoreType == WhitespaceIgnoreMode.all && !syntax;
        boolean ignoreOuter = ignoreAll || this.whitespaceIgnoreType == WhitespaceIgnoreMode.leading_and_trailing;
        return new ComparisonSettings(ignoreAll, ignoreOuter, this.ignoreCaseChanges, this.ignoreLineEndings);
    }

    @NotNull
    public ComparisonSettings getNoWhitespaceOptions() {
        return new ComparisonSettings(false, false, this.ignoreCaseChanges, this.ignoreLineEndings);
    }

    public boolean isAnyIgnored() {
        return this.isWhitespaceIgnored() || this.ignoresCaseOrEndings();
    }

    public boolean ignoresCaseOrEndings() {
        return this.ignoreCaseChanges || this.ignoreLineEndings;
    }

    public boolean isInnerWhitespaceIgnored() {
        // True only in syntax mode with some whitespace ignoring set.
        return this.innerLineComparisonType.isSyntax() && this.isWhitespaceIgnored();
    }

    public boolean isWhitespaceIgnored() {
        return this.whitespaceIgnoreType != WhitespaceIgnoreMode.none;
    }
}
