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

}
