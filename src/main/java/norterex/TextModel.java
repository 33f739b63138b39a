package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TextModel
		extends DiffContent {

	int compactIndexOf(int index);

	int getEnd(int i);

	@NotNull LineSide getSegment(int i);

	@NotNull List getSegments();

	@Nullable DiffSegment getHighlightAt(int m);

	int indexOf(TextLabel m);

	/** The changes view's names (ChangesViewBase) for the members above. */
	default int getLine(TextLabel label) {
		return indexOf(label);
	}

	/** The file line a shown line is, or -1. */
	default int toFileLine(int line) {
		return compactIndexOf(line);
	}

	@Nullable
	default List getLineInfos(int line) {
		return getEquivalentLines(line);
	}

}
