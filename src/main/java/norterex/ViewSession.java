package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The compare settings of a changes view, which its model compares with. */
public class ViewSession {
    @NotNull
    private final CompareOptions compareOptions;
    @NotNull
    private final DiffSettings moveDetection;
    private final DiffSettings ignoreCase = new DiffSettings(false);
    private final DiffSettings syncScrolling = new DiffSettings(true);
    private final DiffSettings ignoreWhitespace;
    @Nullable
    private MergeListener mergeListener;

    public ViewSession(@NotNull CompareOptions compareOptions, boolean moveDetection) {
        this.compareOptions = compareOptions;
        this.moveDetection = new DiffSettings(moveDetection);
        this.ignoreWhitespace = new DiffSettings(!CompareOptions.isEquivalent(compareOptions, CompareOptions.DEFAULT_OPTIONS));
    }

    /** Whether changes of letter case count as no change. */
    @NotNull
    public DiffSettings getIgnoreCaseOption() {
        return ignoreCase;
    }

    /** Whether the compared panes scroll together. */
    @NotNull
    public DiffSettings getSyncScrollingOption() {
        return syncScrolling;
    }

    /** The listener of the compare window the session's merge actions work in; null before one is made. */
    @Nullable
    MergeListener getMergeListener() {
        return mergeListener;
    }

    void setMergeListener(@Nullable MergeListener listener) {
        this.mergeListener = listener;
    }

    /** Whether whitespace changes count as no change (at first: as the compare options say). */
    @NotNull
    public DiffSettings getIgnoreWhitespaceOption() {
        return ignoreWhitespace;
    }

    @NotNull
    public CompareOptions getCompareOptions() {
        return compareOptions;
    }

    private final DiffSettings refine = new DiffSettings(false);
    private final DiffSettings autoRefine = new DiffSettings(true);
    private final DiffSettings ignoreLineSeparators = new DiffSettings(false);
    private final ViewportMetrics navigationSettings = new ViewportMetrics(4, 0);

    /** Hands the changes view's actions this session. */
    @NotNull
    static CompareProvider holderOf(@NotNull ViewSession session) {
        return () -> session;
    }

    /** Whether change blocks are refined into their changed words. */
    @NotNull
    DiffSettings refineProperty() {
        return refine;
    }

    void setRefine(boolean value) {
        refine.setIgnoreWhitespace(value);
    }

    /** Whether blocks are refined without being asked (turned off once the user asks for no refinement). */
    boolean isAutoRefine() {
        return autoRefine.getValue();
    }

    void setAutoRefine(boolean value) {
        autoRefine.setIgnoreWhitespace(value);
    }

    /** The changes view's compare toggle: whitespace changes count as no change. */
    @NotNull
    DiffSettings compareProperty() {
        return ignoreWhitespace;
    }

    @NotNull
    DiffSettings ignoreLineSeparatorsProperty() {
        return ignoreLineSeparators;
    }

    @NotNull
    DiffSettings moveDetectionProperty() {
        return moveDetection;
    }

    /** The text metrics the session's panes share. */
    @NotNull
    ViewportMetrics getNavigationSettings() {
        return navigationSettings;
    }

    /** Whether blocks moved within the file are detected. */
    @NotNull
    public DiffSettings getMoveDetection() {
        return moveDetection;
    }
}
