package norterex;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public final class RefGroup {
	private final List items;

	public RefGroup(@NotNull List items) {
		this.items = items;
	}

	public @NotNull List getDistinctRefs() {
		return Joiner.asList((Set) this.items.stream().map((item) -> ((DragItem)item).getRef()).collect(Collectors.toSet()));
	}
}
