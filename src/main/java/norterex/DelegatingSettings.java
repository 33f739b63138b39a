/*
 * Exposes selection and scroll offset as a ScrollViewState by reading both from the source's
 * current layout on every call; nothing is stored here.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class DelegatingSettings implements ScrollViewState
{
	private final ViewStateSource source;

	public DelegatingSettings( @NotNull ViewStateSource source )
	{
		this.source = source;
	}

	@Override
	public SelectionState getSelection()
	{
		return source.getLayout().getSelection();
	}

	@Override
	public int getScrollOffset()
	{
		return source.getLayout().getScroll();
	}
}
