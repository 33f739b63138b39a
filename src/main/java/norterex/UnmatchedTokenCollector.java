/*
 * Token visitor that skips each token whose index equals the next entry of matchedIndices and adds
 * the start and end of every other token to the two builders.
 */
package norterex;

class UnmatchedTokenCollector
		implements TokenVisitor {

	final OffsetBuilder removedStarts, removedEnds;
	final int[] matchedIndices;
	private int matchPos;

	UnmatchedTokenCollector(final int[] matchedIndices, final OffsetBuilder removedStarts, final OffsetBuilder removedEnds) {
		this.matchedIndices = matchedIndices;
		this.removedStarts = removedStarts;
		this.removedEnds = removedEnds;
	}

	@Override
	public boolean token(String source, int index, int start, int end) {
		// matchPos only moves forward, so the entries have to appear in the order the tokens are
		// visited.
		if (matchPos < matchedIndices.length && matchedIndices[matchPos] == index) {
			matchPos++;
		} else {
			removedStarts.add(start);
			removedEnds.add(end);
		}
		return true;
	}

}
