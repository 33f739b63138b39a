/*
 * A wizard page that switches marker-based commit rewording on or off, with its checkbox starting
 * from the enabled value passed to the constructor. createControl lays out the checkbox, an
 * illustration and usage notes as three grid rows. onSave copies the checkbox state into the
 * wizard and then defers to the base save, which requires createControl to have created the
 * checkbox first.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;

final class CommitRewordingPage extends SettingsPage {
	public CommitRewordingPage(@NotNull AiConfigWriter owner, boolean enabled) {
		super("Commit Rewording", owner);
		this.enabled = enabled;
	}

	@Override
	public String getDescription() {
		return "NorteRex can reword commit messages in the background when using special markers.";
	}

	@Override
	public @NotNull Control createControl(@NotNull Composite parent) {
		var composite = WidgetSetup.createComposite(parent);

		checkbox = new CheckBoxField("Enable commit rewording", composite);
		checkbox.setSelected(enabled);

		var image = new Label(composite, SWT.NONE);
		image.setImage(Icons.getCommitRewordingImage());

		var settings = Mnemonics.create();
		checkbox.bindTo(settings);

		settings.apply();
		// Rows are added top to bottom: checkbox, image, then the usage notes, the last two
		// aligned at the beginning horizontally and vertically.
		var builder = GridBuilder.create(composite);
		var spec = new ColumnSpec();
		builder.beginLayout();
		builder.addColumn();
		builder.applySpec(0, spec);
		builder.addColumn();
		builder.applySpec(0, spec);
		builder.beginRow();
		builder.add(checkbox.getControl(), builder.column(), 0);
		builder.endRow();
		builder.beginRow();
		builder.addAligned(image, builder.column(), 0, Alignment.BEGIN, Alignment.BEGIN);
		builder.endRow();
		builder.beginRow();
		builder.addAligned(WidgetSetup.createLabel(
			"""
				- Use '@ai' to reword the entire commit message.
				- 'WIP' will describe Work in Progress with an AI generated commit message.
				- You can always enable or disable AI commit rewording features from the hamburger menu.
				""", composite),
			builder.column(), 0, Alignment.BEGIN, Alignment.BEGIN);
		return composite;
	}

	@Override
	protected void onSave(@NotNull Runnable callback) {
		getWizard().setCommitRewordingEnabled(checkbox.isSelected());
		super.onSave(callback);
	}

	/**
	 * Created in createControl; still null if onSave were reached before it.
	 */
	private CheckBoxField checkbox;
	private final boolean enabled;
}
