/*
 * Narrows diff chunks when the options ignore case or line endings, shaving off boundary tokens
 * that compare equal under the no-whitespace settings. trim builds one bit set per side marking
 * the token positions that are indexed. trimList then moves each chunk's start forward and its end
 * backward over indexed positions while the boundary tokens match.
 */
package norterex;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

final class HunkTrimmer {
	private final ComparisonSettings settings;
	private final boolean enabled;

	HunkTrimmer(CompareOptions options) {
		settings = options.getNoWhitespaceOptions();
		enabled = options.ignoresCaseOrEndings();
	}

	AlignmentResult trim(AlignmentResult alignResult, Monitor2 monitor) throws CancelledException {
		// Nothing is done when trimming is off or the result holds no chunks, and the same result
		// object is returned.
		if (enabled && (!alignResult.getPrimaryChunks().isEmpty() || !alignResult.getSecondaryChunks().isEmpty())) {
			CharSequencePair seqs = alignResult.getSequences();
			BitSet bitSet1 = toBitSet(seqs.getLeftText());
			BitSet bitSet2 = toBitSet(seqs.getRightText());
			List merged1 = trimList(alignResult.getPrimaryChunks(), seqs, bitSet1, bitSet2, monitor);
			List merged2 = trimList(alignResult.getSecondaryChunks(), seqs, bitSet1, bitSet2, monitor);
			return new AlignmentResult(seqs, merged1, merged2, alignResult.getPrimaryInfo(), alignResult.getSecondaryInfo());
		} else {
			return alignResult;
		}
	}

	private List trimList(List chunks, CharSequencePair seqs, BitSet bitset0, BitSet bitset1, Monitor2 monitor)
			throws CancelledException {
		List result = new ArrayList(chunks.size());
		Iterator iterator = chunks.iterator();

		while (iterator.hasNext()) {
			DiffChunk chunk = (DiffChunk) iterator.next();
			monitor.checkCancelled(0);
			int startA = nextMatch(bitset0, chunk.getLeftStart(), chunk.getLeftEnd());
			int startB = nextMatch(bitset1, chunk.getRightStart(), chunk.getRightEnd());
			int endA = Math.max(startA - 1, bitset0.previousSetBit(chunk.getLeftEnd()));
			int endB = Math.max(startB - 1, bitset1.previousSetBit(chunk.getRightEnd()));
			// Set when a matched boundary pair has different ids, meaning the tokens match only
			// under the settings.
			boolean hasUnignoredChange = false;

			while (startA <= endA && startB <= endB && equalAt(seqs, startA, startB)) {
				hasUnignoredChange |= seqs.getLeftId(startA) != seqs.getRightId(startB);
				startA = nextMatch(bitset0, startA + 1, endA);
				startB = nextMatch(bitset1, startB + 1, endB);
			}

			while (startA <= endA && startB <= endB && equalAt(seqs, endA, endB)) {
				hasUnignoredChange |= seqs.getLeftId(endA) != seqs.getRightId(endB);
				endA = Math.max(startA - 1, bitset0.previousSetBit(endA - 1));
				endB = Math.max(startB - 1, bitset1.previousSetBit(endB - 1));
			}

			// If every matched pair had identical ids, the chunk is kept unchanged. Otherwise the
			// narrowed chunk is kept only when a side still has tokens, and it is dropped when
			// both sides are empty.
			if (!hasUnignoredChange) {
				result.add(chunk);
			} else if (startA <= endA || startB <= endB) {
				result.add(new DiffChunk(chunk.getKind(), startA, endA, startB, endB));
			}
		}

		return result;
	}

	private boolean equalAt(CharSequencePair seqs, int indexA, int indexB) {
		// Identical ids short-circuit; differing ids fall back to comparing the token text under
		// the settings.
		if (seqs.getLeftId(indexA) == seqs.getRightId(indexB)) {
			return true;
		} else {
			IndexedText indexed1 = seqs.getLeftText();
			IndexedText indexed2 = seqs.getRightText();
			return settings.equalTokens(indexed1.getText(), indexed1.getStart(indexA), indexed1.getEnd(indexA), indexed2.getText(),
									 indexed2.getStart(indexB), indexed2.getEnd(indexB));
		}
	}

	private static BitSet toBitSet(IndexedText indexed) {
		BitSet bitSet = new BitSet(indexed.tokens().size());

		for (int i = 0; i < indexed.getIndexCount(); i++) {
			bitSet.set(indexed.getIndex(i));
		}

		return bitSet;
	}

	/**
	 * Returns to + 1 when no set bit lies in from..to: with bits 3 and 7, from 4 and to 6 give 7,
	 * which makes the range empty.
	 */
	private static int nextMatch(BitSet bitSet, int from, int to) {
		int response = bitSet.nextSetBit(from);
		return response >= 0 && response <= to ? response : to + 1;
	}
}
