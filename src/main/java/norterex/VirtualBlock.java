/*
 * Immutable pairing of a virtual line range with one BlockRange per editor in editor order;
 * rangesPerEditor is an unmodifiable view of the given list.
 */
package norterex;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A range of virtual lines together with the real line range of each editor.
 */
public final class VirtualBlock
{
	final IntRange range; // virtual line space
	final List rangesPerEditor;

	VirtualBlock(int start, int end, @NotNull List ranges)
	{
		this.range = new IntRange(start, end);
		this.rangesPerEditor = Collections.unmodifiableList(ranges);
	}

	@Override
	public String toString()
	{
		return "vR=" + range + ", rRs=" + rangesPerEditor;
	}
}
