/*
 * Scores steps between positions of two sequences and builds the final alignment result.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface ScoringGrid {

	int getLength1();

	int getLength2();

	int score(int i1, int j1, int i2, int j2);

	@NotNull
	LocalAlignment createResult(int score, @NotNull IndexRange first, @NotNull IndexRange second, boolean normalized);
}
