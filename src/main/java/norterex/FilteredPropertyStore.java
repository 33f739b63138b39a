/*
 * Wraps a delegate store so that writes skip properties the owner's view state marks hidden, while
 * reads and control attachment go straight to the delegate.
 */
package norterex;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes back all non-hidden properties.
 */
class FilteredPropertyStore implements LinkActions {

	final LabelStyle delegate;
	final Context owner;

	FilteredPropertyStore(Context owner, LabelStyle delegate) {
		this.owner = owner;
		this.delegate = delegate;
	}

	@Override
	public void open(@NotNull String property, @Nullable Object value) {
		// filter hidden props
		final LinkViewState viewState = owner.viewState;
		// A null view state means nothing is hidden, so every write reaches the delegate; a hidden
		// write is dropped silently and nothing is reported to the caller.
		if (viewState != null && viewState.isHidden(property)) {
			return;
		}

		delegate.open(property, value);
	}

	@Override
	@Nullable
	public String getTooltip(@NotNull String property) {
		// Reads are not filtered, so a hidden property still returns whatever the delegate holds.
		return delegate.getTooltip(property);
	}

	@Override
	public void populateMenu(@NotNull String property,
							  @Nullable Object key,
							  @NotNull ActionSink handler,
							  @NotNull Control owner) {
		delegate.populateMenu(property, key, handler, owner);
	}

}
