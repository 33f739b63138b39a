/*
 * Settings panel with two labeled combos, one for the model and one for reasoning effort, both
 * seeded from the default preset of the given settings. Every change in either combo runs
 * onChange. getOptions packs the two choices into an EditRequest whose last two fields are null.
 * setOptions loads a request back, falling back to the default preset's model or effort where the
 * request holds null. createUi must run first, since the other methods use the combos it creates.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

final class ModelSettingsPanel implements AgentDeletePanel
{
	@NotNull
	private final AgentConfig2 settings;
	@NotNull
	private final Runnable onChange;
	private LabeledCombo<String> modelCombo;
	private LabeledCombo<String> effortCombo;

	ModelSettingsPanel(@NotNull AgentConfig2 settings, @NotNull Runnable onChange)
	{
		this.settings = settings;
		this.onChange = onChange;
	}

	@Override
	public void createUi(@NotNull Composite parent)
	{
		modelCombo = new LabeledCombo<>("Model", parent);
		modelCombo.setWidthHint(20);
		modelCombo.setValue(settings.getModelNames(), settings.getDefaultPreset().getSettings().model());
		setupWidget(modelCombo);

		effortCombo = new LabeledCombo<>(EffortLabels.EFFORT.getText(), parent);
		effortCombo.setValue(settings.getReasoningEfforts(), settings.getDefaultPreset().getSettings().effort());
		setupWidget(effortCombo);
	}

	@Override
	public void bindSettings(@NotNull Mnemonics settings)
	{
		modelCombo.bindSettings(settings);
		effortCombo.bindSettings(settings);
	}

	@Override
	@NotNull
	public EditRequest getOptions()
	{
		return new EditRequest(modelCombo.getSelectedValue(), effortCombo.getCurrentValue(), null, null);
	}

	@Override
	public void setOptions(@NotNull EditRequest options)
	{
		modelCombo.setValue(settings.getModelNames(), options.getModel() != null ? options.getModel()
				: settings.getDefaultPreset().getSettings().model());
		effortCombo.setValue(settings.getReasoningEfforts(), options.getEffort() != null ? options.getEffort()
				: settings.getDefaultPreset().getSettings().effort());
	}

	@Override
	public void layoutUi(@NotNull GridBuilder grid)
	{
		// Both combos go in column 0, the model on the current row and the effort on the next.
		grid.add(modelCombo.getControl(), 0, grid.currentRow());
		grid.nextRow();
		grid.add(effortCombo.getControl(), 0, grid.currentRow());
	}

	private void setupWidget(@NotNull LabeledCombo<?> widget)
	{
		widget.reset();
		widget.addChangeListener((ChangeListener) e -> onChange.run());
	}
}
