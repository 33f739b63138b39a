/*
 * Adapts a HighlightBinder editor to the group panel contract by forwarding font, indent, offset,
 * enabled state and language to the editor. It also reports caret events, focus gains, edits and
 * highlight-mode changes to its group listeners. The highlight mode normally comes from resolving
 * the group name through the StyleResolver. Once setStyle has marked the panel dirty, detach
 * leaves the mode as it is, and only setGroupName resolves it again. detach also removes the panel
 * from its ViewportMetrics holder and refreshes the editor.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/**
 * A group panel bound to an editor which notifies its group listeners about caret,
 * focus and highlight mode changes.
 */
public class LineNumberGroupPanel extends GroupPanelBase {
	public LineNumberGroupPanel(final HighlightBinder tabs, final StyleResolver styleResolver, final ViewportMetrics group) {
		super(tabs.getComposite());

		this.editor = tabs;
		this.styleResolver = styleResolver;
		this.groupHolder = group;

		// Any caret event notifies the listeners, whatever its line, column or length.
		tabs.addCaretListener((line, column, length) -> this.fireGroupChanged());

		tabs.getCanvas().addListener(SWT.FocusIn, event -> this.fireGroupChanged());
		ColorKeys.runWhenChanged((Control)tabs.getCanvas(), this::refresh); }

	public final void refreshEditor() {
		this.editor.refresh(); }

	@Override
	public final @NotNull LineNumberModel getModel() {
		final LineNumberModel model = this.editor.getModel();

		return model; }

	@Override
	public final void addGroupListener(@NotNull final GroupListener l) {
		this.listeners.add(l); }

	@Override
	public final void detach() {
		this.groupHolder.remove(this);
		this.updateStyle(false);
		this.refreshEditor(); }

	@Override
	public @NotNull Language getStyle() {
		final Language result = this.editor.getLanguage();

		return result; }

	@Override
	public void setStyle(@NotNull final Language original) {
		// Flags the language as chosen explicitly, so a later detach does not overwrite the
		// highlight mode from the group name; only setGroupName clears the flag.
		this.dirty = true;
		this.editor.setLanguage(original);
		this.editor.refresh(); }

	@Override
	public boolean isDisposed() {
		return this.editor.isDisposed(); }

	/** Sets the group name and updates the highlight mode from it. */
	public void setGroupName(final String value) {
		this.groupName = value;
		this.updateStyle(true); }

	/** Notifies the group listeners whenever its styled text is modified. */
	public void attachRepaintListener() {
		this.editor.getStyledText().addListener(ST.ExtendedModify, event -> this.fireGroupChanged()); }

	@Override
	protected void setFont(@NotNull final Font font) {
		this.editor.setFont(font); }

	@Override
	public final void setIndent(final int width) {
		this.editor.setIndent(width); }

	@Override
	public final void setOffset(final int left) {
		this.editor.setOffset(left); }

	@Override
	public void setEnabledState(final boolean value) {
		this.editor.setEnabled(value); }

	/** Returns the highlight mode of the editor's model. */
	public @NotNull HighlightMode getCurrentValue() {
		final HighlightMode highlightMode = this.editor.getModel().getHighlightMode();

		return highlightMode; }

	/** Sets the highlight mode and notifies the group listeners if it has changed. */
	public void setCurrentValue(@NotNull final HighlightMode value) {
		final Object type = this.editor.getModel().getHighlightMode();

		// Compares by identity, so setting the current mode again neither touches the editor nor
		// notifies anyone.
		if (value == type) return;
		this.editor.setHighlightMode(value);
		this.fireGroupChanged(); }

	private void updateStyle(final boolean rubric) {
		// With rubric true the flag is cleared and the mode is always resolved; with false a dirty
		// panel is skipped. After setStyle, detach keeps the mode, but after setGroupName("x")
		// detach resolves "x" again.
		if (rubric) this.dirty = false;
		else if (this.dirty) return;

		final HighlightMode gui = this.styleResolver.resolve(this.groupName);

		this.editor.setHighlightMode(gui); }

	private void fireGroupChanged() {
		// Listeners are kept in a raw list and cast here; they are called in the order added, once
		// per registration.
		for (final GroupListener listener : (List<GroupListener>) this.listeners)
			listener.notifyGroupChanged(this); }

	private final List listeners = new ArrayList();
	private boolean dirty;
	private final HighlightBinder editor;
	private final StyleResolver styleResolver;
	private final ViewportMetrics groupHolder;
	private String groupName; }
