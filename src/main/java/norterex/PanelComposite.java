package norterex;

import org.eclipse.swt.widgets.Composite;

/** Container of a {@link SliderPanel}; its string form shows the scrollbar offsets. */
@SuppressWarnings("unused")
class PanelComposite extends Composite {
	PanelComposite(final SliderPanel value, final Composite composite, final int style) {
		super(composite, style);
		this.owner = value; }

	@Override
	public String toString() {
		return this.owner.topOffset + "+" + this.owner.bottomOffset; }

	final SliderPanel owner; }
