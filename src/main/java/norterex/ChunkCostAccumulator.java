/*
 * Accumulates the left and right costs of one chunk anchored at a fixed pair of line indexes,
 * summing repeated addCost calls into long totals and snapshotting them into a ChunkSummary.
 */
package norterex;

final class ChunkCostAccumulator {
	final int leftStart;
	final int rightStart;
	private long leftCost;
	private long rightCost;

	ChunkCostAccumulator(int leftStart, int rightStart) {
		this.leftStart = leftStart;
		this.rightStart = rightStart;
	}

	final void addCost(int leftCost, int rightCost) {
		this.leftCost += leftCost;
		this.rightCost += rightCost;
	}

	final ChunkSummary toChunk() {
		return new ChunkSummary(this.leftStart, this.rightStart, this.leftCost, this.rightCost);
	}
}
