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
		modelCombo.setValue(settings.getModel(), settings.getDefaults().getModelSettings().getModel());
		setupWidget(modelCombo);

		effortCombo = new LabeledCombo<>(EffortLabels.EFFORT.getText(), parent);
		effortCombo.setValue(settings.getEffort(), settings.getDefaults().getModelSettings().getEffort());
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
		modelCombo.setValue(settings.getModel(), options.getModel() != null ? options.getModel()
				: settings.getDefaults().getModelSettings().getModel());
		effortCombo.setValue(settings.getEffort(), options.getEffort() != null ? options.getEffort()
				: settings.getDefaults().getModelSettings().getEffort());
	}

	@Override
	public void layoutUi(@NotNull GridBuilder grid)
	{
		grid.place(modelCombo, grid.getRow(), 0);
		grid.nextRow();
		grid.place(effortCombo, grid.getRow(), 0);
	}

	private void setupWidget(@NotNull LabeledCombo<?> widget)
	{
		widget.reset();
		widget.addChangeListener((ChangeListener) e -> onChange.run());
	}
}
