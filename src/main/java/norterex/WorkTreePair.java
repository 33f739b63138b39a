/*
 * An immutable pair of two non-null work tree states, built by WorkTreeState.pairOf when either
 * state has a commit id.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public class WorkTreePair {
	@NotNull
	public final WorkTreeState first;
	@NotNull
	public final WorkTreeState second;

	WorkTreePair(@NotNull WorkTreeState first, @NotNull WorkTreeState second) {
		this.first = first;
		this.second = second;
	}
}
