package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Slider;
import org.jetbrains.annotations.NotNull;

/** The base class for any panel with a sliding scrollbar. */
@SuppressWarnings("unused")
abstract public class SliderPanel implements SliderControl {/**
	 * This should create the widget for the center portion of the panel.
	 */
	protected abstract Control createBody(final Composite parent);

	protected SliderPanel(final boolean visible, final boolean themed, @NotNull final LineDocument document) {
		this.visible = visible;
		this.bordered = themed;
		this.document = document; }

	/** Returns whether the slider is visible. */
	@Override
	public final boolean isVisible() {
		return this.visible; }

	/** Returns the selection of the slider. */
	@Override
	public final int getValue() {
		return this.slider.getSelection(); }

	/** Sets the selection of the slider. */
	@Override
	public final void setValue(final int value) {
		this.slider.setSelection(value); }

	/**
	 * Updates the values of the slider. The slider is only enabled if the thumb is smaller than the maximum.
	 */
	@Override
	public void setSliderValues(final boolean resetValue, final int scale, final int condensed, final int thumbLength, final int trackLength) {
		final int size = Math.max(0, trackLength);
		final int thumb = resetValue ? 0 : Math.clamp(this.slider.getSelection(), 0, size);

		this.slider.setValues(thumb, 0, size, thumbLength, scale, condensed);
		this.slider.setEnabled(thumbLength < size); }

	/** Adds the listener to the scrollbar widget. */
	public final void addSliderListener(final Listener listener) {
		this.slider.addListener(SWT.Selection, listener);
		this.slider.addListener(SWT.Resize, listener); }

	/** Creates the SWT widget for this pane by forming a shell around the body. */
	protected void createContent(final Composite parent) {
		this.container = new PanelComposite(this, parent, SWT.NONE);
		this.container.setLayout(new PanelLayout(this));

		this.container.addListener(SWT.Paint, event -> {
			event.gc.setForeground(ThemeColors.getForeground((Control)this.container));
			if (this.bordered) {
				final Point size = ((Control)event.widget).getSize();
				event.gc.drawRectangle(0, 0, size.x - 1, size.y - 1); } });

		this.body = this.createBody(this.container);

		this.slider = WidgetSetup.createSlider(this.container);
		this.slider.setVisible(this.visible);
		this.slider.setEnabled(false);

		if (Platform.isFocusTrackingSupported()) {
			final FocusTracker r = new FocusTracker(this);

			this.slider.addListener(SWT.MouseEnter, r);
			this.slider.addListener(SWT.MouseExit, r);
			this.slider.addListener(SWT.MouseUp, r);
			this.slider.addListener(SWT.Dispose, r); }

		this.container.layout(); }

	/** Returns the parent widget of the center portion. */
	public Composite getContainer() {
		return this.container; }

	/** Limits the preferred height of the slider and sets the size of the container. */
	public void setSize(@NotNull final Point size) {
		final Point dims = WidgetUtil.getPreferredSize(this.slider);

		WidgetUtil.setPreferredSize(this.slider, new Point(dims.x, 64));
		WidgetUtil.setSize(this.container, size); }

	/** Sets the visibility of the slider. */
	@SuppressWarnings("SameParameterValue")
	public final void setVisible(final boolean visible) {
		if (this.visible == visible) return;
		this.visible = visible;

		this.slider.setVisible(visible);
		this.container.layout();
		onVisibilityChanged(); }

	@SuppressWarnings("EmptyMethod")
	protected void onVisibilityChanged() {}

	/** Sets the top and bottom offsets of the scrollbar. */
	public void setPadding(final int marginTop, final int marginBottom) {
		final int top = Math.max(0, marginTop);
		final int bottom = Math.max(0, marginBottom);

		if (this.topOffset == top && this.bottomOffset == bottom) return;
		this.topOffset = top;
		this.bottomOffset = bottom;

		this.container.layout(); }

	Control body;
	private Composite container;
	Slider slider;
	private boolean visible;
	final boolean bordered;
	int topOffset;
	int bottomOffset;
	private final LineDocument document; }
