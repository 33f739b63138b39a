/*
 * Builds a per-line index over a token sequence. build drops the tokens listed in the batch's int
 * array from the batch's tokenized text, then records, line by line, where each line's tokens
 * begin. attach later supplies a DiffOptions3 and computes per-token weights and lengths; until it
 * runs, isReady is false and the three getters throw NullPointerException. locate maps a token
 * position back to a line through the same offsets.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class TokenMatchIndex {

	@NotNull
	private static TokenMatchIndex build(final @NotNull DocumentSide side, final @NotNull ChangeBatch batch) {
		final TokenSequence key = removeTokens(TokenSequence.of((TokenizedText) batch.first), (int[]) batch.second);
		final int[] offsets = mapOffsets(side, key);
		return new TokenMatchIndex(key, offsets);
	}

	@NotNull
	private static TokenSequence removeTokens(final @NotNull TokenSequence tokens, final @NotNull int[] tokensToRemove) {
		if (tokensToRemove.length == 0) {
			return tokens;
		} else {
			// The listed indexes must be ascending, distinct and in range: the collector compares
			// each token only with the next unconsumed entry, so an index out of order or repeated
			// leaves it and every later entry unremoved. The builders are sized on that
			// assumption.
			final OffsetBuilder starts = new OffsetBuilder(tokens.size() - tokensToRemove.length);
			final OffsetBuilder ends = new OffsetBuilder(tokens.size() - tokensToRemove.length);
			tokens.forEachToken(new UnmatchedTokenCollector(tokensToRemove, starts, ends));
			return new TokenSequence(tokens.getSource(), starts.build(), ends.build());
		}
	}

	// for each line, the index of the first token starting at or after the line's end
	private static int[] mapOffsets(final @NotNull DocumentSide side, final @NotNull TokenSequence tokens) {
		// offsets[0] stays 0, so line i's tokens run from offsets[i] up to offsets[i + 1] - 1.
		final int[] offsets = new int[side.getLineCount() + 1];
		int tokenIndex = 0;
		int start = 0;
		for (int lineIndex = 0; lineIndex < side.getLineCount(); ++lineIndex) {
			start += side.lines.get(lineIndex).length();
			while (tokenIndex < tokens.size() && tokens.startOf(tokenIndex) < start) tokenIndex++;
			offsets[lineIndex + 1] = tokenIndex;
		}
		return offsets;
	}

	@NotNull
	private final TokenSequence tokens;
	@NotNull
	final int[] offsets;
	@Nullable
	private DiffOptions3 matcher;
	@Nullable
	private int[] scores;
	@Nullable
	private int[] lengths;

	private TokenMatchIndex(final @NotNull TokenSequence tokens, final @NotNull int[] offsets) {
		this.tokens = tokens;
		this.offsets = offsets;
	}

	private void attach(final @NotNull DiffOptions3 matcher) {
		this.matcher = matcher;
		// The matcher is stored before the scores and lengths are filled, and isReady turns true
		// only once all three are set.
		scores = computeScores(tokens, this.matcher);
		lengths = computeLengths(tokens);
	}

	private static int[] computeScores(final @NotNull TokenSequence tokens, final @NotNull DiffOptions3 matcher) {
		final int[] scale = new int[tokens.size()];
		tokens.forEachToken((text, index, line, textStartIndex) -> {
			scale[index] = matcher.weight(text, line, textStartIndex);
			return true;
		});
		return scale;
	}

	private static int[] computeLengths(final @NotNull TokenSequence tokens) {
		final int[] lengths = new int[tokens.size()];
		tokens.forEachToken((text, index, line, textStartIndex) -> {
			// The lambda's third and fourth parameters are the token's start and end, as in
			// TokenVisitor.token, so each length is end - start + 1; for example, start 4 and end
			// 7 give 4.
			lengths[index] = 1 + textStartIndex - line;
			return true;
		});
		return lengths;
	}

	private int locate(final int position) {
		int left = 0;
		int right = offsets.length;
		while (left + 1 < right) {
			final int middle = (left + right) / 2;
			if (offsets[middle] <= position) {
				left = middle;
			} else {
				right = middle;
			}
		}
		return Math.min(left, offsets.length - 2);
	}

	final boolean isReady() {
		return matcher != null && scores != null && lengths != null;
	}

	@NotNull
	final DiffOptions3 getMatcher() {
		return Objects.requireNonNull(matcher);
	}

	@NotNull
	final int[] getScores() {
		return Objects.requireNonNull(scores);
	}

	@NotNull
	final int[] getLengths() {
		return Objects.requireNonNull(lengths);
	}
}
