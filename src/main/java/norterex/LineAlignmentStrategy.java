/*
 * Line-based diff strategy: compareDocuments searches for matches between the two sides' token
 * sequences, and buildResult turns the resulting blocks into per-side change lists. Optional
 * trimming and BlockNormalizer reshape the blocks before they are checked for order and converted.
 * When ignoreSyntacticWhitespace is set, tokens listed in a side's ids array are treated as
 * skippable during matching. All settings are written into the error report when block order
 * breaks.
 */
package norterex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LineAlignmentStrategy extends AbstractDiffAlgorithm {
  private final boolean ignoreSyntacticWhitespace;
  private final boolean shift;
  private final boolean trim;
  private final boolean eolsRelevant;
  private final double thresholdChange;
  private final int thresholdMinLines;
  private final int thresholdSmallIdenticalEqual;
  private final int thresholdSmallIdenticalDifferent;
  private final int smallIdenticalNeighbourhoodSize;
  private final int maxComputationSteps;
  private final int searchDistanceThreshold;
  private final int searchDistanceThresholdMinTokens;

  public LineAlignmentStrategy(boolean ignoreSyntacticWhitespace, boolean shift, boolean trim, boolean eolsRelevant, double thresholdChange, int thresholdMinLines, int thresholdSmallIdenticalEqual, int thresholdSmallIdenticalDifferent, int smallIdenticalNeighbourhoodSize, int maxComputationSteps, int searchDistanceThreshold, int searchDistanceThresholdMinTokens) {
    super(shift, thresholdSmallIdenticalEqual, thresholdSmallIdenticalDifferent, smallIdenticalNeighbourhoodSize);
    this.ignoreSyntacticWhitespace = ignoreSyntacticWhitespace;
    this.shift = shift;
    this.trim = trim;
    this.eolsRelevant = eolsRelevant;
    this.thresholdChange = thresholdChange;
    this.thresholdMinLines = thresholdMinLines;
    this.thresholdSmallIdenticalEqual = thresholdSmallIdenticalEqual;
    this.thresholdSmallIdenticalDifferent = thresholdSmallIdenticalDifferent;
    this.smallIdenticalNeighbourhoodSize = smallIdenticalNeighbourhoodSize;
    this.maxComputationSteps = maxComputationSteps;
    this.searchDistanceThreshold = searchDistanceThreshold;
    this.searchDistanceThresholdMinTokens = searchDistanceThresholdMinTokens;
  }

  @Override
  @Nullable
  AlignmentResult compareDocuments(DocumentSide left, DocumentSide right, Monitor2 monitor) throws CancelledException {
    ChangeBatch<TokenizedText, int[]> leftBatch = left.getBatch();
    ChangeBatch<TokenizedText, int[]> rightBatch = right.getBatch();
    if (leftBatch != null && rightBatch != null) {
      // The predicate tells which side a token belongs to by list identity and binary-searches
      // that side's ids, so each ids array must be sorted ascending.
      CharSequencePair pair = new CharSequencePair(leftBatch.first, rightBatch.first, (text, tokenIndex, start, end, tokenList) -> {
        if (!this.ignoreSyntacticWhitespace) {
          return false;
        } else {
          return Arrays.binarySearch(tokenList == leftBatch.first ? leftBatch.second : rightBatch.second, tokenIndex) >= 0;
        }
      });
      List matches = MatchFinder.findMatches(pair.getMatrix(), this.maxComputationSteps, monitor, this.searchDistanceThreshold, this.searchDistanceThresholdMinTokens);
      if (matches == null) {
        return null;
      } else {
        return this.compare(matches, pair, left.getLineCount(), right.getLineCount(), false, !this.ignoreSyntacticWhitespace, monitor);
      }
    } else {
      return null;
    }
  }

  /**
   * Trimming runs both before and after normalisation, so the result is trimmed again after
   * BlockNormalizer reshapes the blocks.
   */
  @Override
  @NotNull
  DiffResult2 buildResult(AlignmentResult result) {
    CharSequencePair pair = result.getSequences();
    List blocks = this.mapToLineRanges(result.getBlocks(), pair.getLeft(), pair.getRight());
    if (this.trim) {
      blocks = this.trimCommonBounds(blocks, pair.getLeft(), pair.getRight());
    }

    blocks = BlockNormalizer.normalize(blocks);
    if (this.trim) {
      blocks = this.trimCommonBounds(blocks, pair.getLeft(), pair.getRight());
    }

    IndexedText leftText = pair.getLeft();
    IndexedText rightText = pair.getRight();
    List leftBuilders = new ArrayList();
    List rightBuilders = new ArrayList();
    List[] leftChanges = createChangeLists(result.getLeftLineCount());
    List[] rightChanges = createChangeLists(result.getRightLineCount());
    DiffChunk previous = null;
    LineTracker leftTracker = new LineTracker(leftText.getText());
    LineTracker rightTracker = new LineTracker(rightText.getText());

    for (DiffChunk chunk : (List<DiffChunk>) blocks) {
      if (previous != null && chunk.getLeftStart() <= previous.getLeftStart() && (chunk.getLeftStart() != previous.getLeftStart() || previous.getLeftLength() != 0 || chunk.getRightLength() <= 0 && previous.getRightLength() <= 0)) {
        String settings = "ignoreSyntacticWhitespace=" + this.ignoreSyntacticWhitespace + ";shift=" + this.shift + ";trim=" + this.trim + ";eolsRelevant=" + this.eolsRelevant
                + ";thresholdChange=" + this.thresholdChange + ";thresholdMinLines=" + this.thresholdMinLines + ";thresholdSmallIdenticalEqual="
                + this.thresholdSmallIdenticalEqual + ";thresholdSmallIdenticalDifferent=" + this.thresholdSmallIdenticalDifferent + ";smallIdenticalNeighbourhoodSize=" + this.smallIdenticalNeighbourhoodSize
                + ";maxComputationSteps=" + this.maxComputationSteps + ";searchDistanceThreshold=" + this.searchDistanceThreshold
                + ";searchDistanceThresholdMinTokens=" + this.searchDistanceThresholdMinTokens + ";";
        throw new ConsistencyException("lastBlock3;" + settings, "LEFT\n" + leftText.getText() + "\nRIGHT\n" + rightText.getText() + "\n" + settings);
      }

      previous = chunk;
      int leftStart = chunk.getLeftStart();
      // Chunk ends are inclusive, so one is added to get exclusive bounds for the line-ending
      // check and the builders.
      int leftEnd = chunk.getLeftEnd() + 1;
      int rightStart = chunk.getRightStart();
      int rightEnd = chunk.getRightEnd() + 1;
      boolean leftHasLineEnding = containsLineEndingIf(leftStart, leftEnd, this.eolsRelevant, leftText);
      boolean rightHasLineEnding = containsLineEndingIf(rightStart, rightEnd, this.eolsRelevant, rightText);
      ChangeListBuilder leftBuilder = buildChangeLists(leftChanges, leftStart, leftEnd, leftHasLineEnding, leftTracker);
      ChangeListBuilder rightBuilder = buildChangeLists(rightChanges, rightStart, rightEnd, rightHasLineEnding, rightTracker);
      leftBuilders.add(leftBuilder);
      rightBuilders.add(rightBuilder);
      // Linking pairs each left builder with the right builder from the same chunk.
      leftBuilder.pairWith(rightBuilder);
    }

    // The change lists are verified again after the builders have filled them.
    this.verifyChangeLists(leftChanges);
    this.verifyChangeLists(rightChanges);
    return new DiffResult2(leftChanges, rightChanges);
  }
}
