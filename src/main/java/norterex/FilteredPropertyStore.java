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
	public void setValue(@NotNull String property, @Nullable Object value) {
		// filter hidden props
		final ViewState viewState = owner.viewState;
		// A null view state means nothing is hidden, so every write reaches the delegate; a hidden
		// write is dropped silently and nothing is reported to the caller.
		if (viewState != null && viewState.isHidden(property)) {
			return;
		}

		delegate.setValue(property, value);
	}

	@Override
	@Nullable
	public String getValue(@NotNull String property) {
		// Reads are not filtered, so a hidden property still returns whatever the delegate holds.
		return delegate.getValue(property);
	}

	@Override
	public void attachControl(@NotNull String property,
							  @Nullable Object key,
							  @NotNull ActionSink handler,
							  @NotNull Control owner) {
		delegate.attachControl(property, key, handler, owner);
	}

}
