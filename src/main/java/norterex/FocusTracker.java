package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/** Gives the focus back to the previously focused control after mouse interaction with the slider. */
class FocusTracker implements Listener {
	FocusTracker(final SliderPanel value) {
		this.owner = value; }

	@Override
	public void handleEvent(final Event event) {
		if (event.type == SWT.FocusIn) {
			if (event.widget != this.owner.slider) this.lastFocused = (Control)event.widget; }
		else if (event.type == SWT.MouseEnter) {
			this.lastFocused = event.display.getFocusControl();
			event.display.addFilter(SWT.FocusIn, this); }
		else if (event.type == SWT.MouseExit || event.type == SWT.Dispose)
			event.display.removeFilter(SWT.FocusIn, this);
		else if (event.type == SWT.MouseUp) {
			if (this.lastFocused != null && !this.lastFocused.isDisposed()) this.lastFocused.setFocus(); } }

	/** Marks the text as the focused side of its pane (or not), whether or not it has the keyboard focus. */
	static void setFocused(final org.eclipse.swt.custom.StyledText text, final boolean focused) {
		text.setData("focusedSide", focused);
		text.redraw(); }

	final SliderPanel owner;
	private Control lastFocused; }
