/*
 * A wizard page that switches commit explanation on or off, with the checkbox seeded from the
 * enabled value given at construction. createControl builds the checkbox, an illustration and help
 * text in a grid layout. onSave hands the checkbox state to the wizard before the base save
 * continues, so createControl must have run first or checkbox is still null.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;

final class CommitExplainPage extends SettingsPage {

	public CommitExplainPage(@NotNull AiConfigWriter owner, boolean enabled) {
		super("Explain Commits", owner);
		this.enabled = enabled;
	}

	@Override
	public String getDescription() {
		return "NorteRex can explain individual commits or commit ranges in the background. Results are stored in Git notes.";
	}

	@Override
	public @NotNull Control createControl(@NotNull Composite parent) {
		var composite = WidgetSetup.createComposite(parent);
		checkbox = new CheckBoxField("Enable commit explanation", composite);
		checkbox.setSelected(enabled);

		var image = new Label(composite, SWT.NONE);
		image.setImage(Icons.getCommitExplanationImage());

		var settings = Mnemonics.create();
		checkbox.bindTo(settings);
		settings.apply();

		// Three rows are added in order: checkbox, image, then help text, with the image and text
		// aligned at the beginning on both axes.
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
		builder.addAligned(WidgetSetup.createLabel("""
			- Select one or more commits to generate a natural language explanation.
			- For multiple commits, explanations are generated in the background and saved in Git Notes.
			- Select two different branches to generate an explanation of their differences.
			""", composite), builder.column(), 0, Alignment.BEGIN, Alignment.BEGIN);
		return composite;
	}

	@Override
	protected void onSave(@NotNull Runnable callback) {
		getWizard().setCommitExplanationEnabled(checkbox.isSelected());
		super.onSave(callback);
	}

	/**
	 * Assigned only in createControl; null until then.
	 */
	private CheckBoxField checkbox;
	private final boolean enabled;
}
