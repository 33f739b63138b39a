package norterex;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

final class ModelSettingsPanel2 implements AgentDeletePanel {
  private final @NotNull AgentConfig2 settings;
  private final @NotNull Runnable onChange;
  private SettingsCombo modelCombo;
  private SettingsCombo effortCombo;

  ModelSettingsPanel2(final @NotNull AgentConfig2 settings, final @NotNull Runnable onChange) {
    this.settings = settings;
    this.onChange = onChange;
  }

  @Override
  public void createUi(@NotNull Composite parent) {
    modelCombo = new SettingsCombo("Model", parent);
    modelCombo.setWidth(20);
    modelCombo.setValue(settings.getModelKey(), settings.getDefaults().getDefaultRequest().model());
    setupCombo(modelCombo);

    effortCombo = new SettingsCombo("Reasoning Effort", parent);
    effortCombo.setValue(settings.getEffortKey(), settings.getDefaults().getDefaultRequest().effort());
    setupCombo(effortCombo);
  }

  @Override
  public void bindSettings(final @NotNull Settings su) {
    modelCombo.apply(su);
    effortCombo.apply(su);
  }

  @Override
  public @NotNull EditRequest getOptions() {
    return new EditRequest(modelCombo.getSelected(),
                           effortCombo.getSelectedValue(),
                           null,
                           null);
  }


  @Override
  public void setOptions(final @NotNull EditRequest options) {
    modelCombo.setValue(settings.getModelKey(),
                        options.model() != null ? options.model() : settings.getDefaults().getDefaultRequest().model());
    effortCombo.setValue(settings.getEffortKey(),
                         options.effort() != null ? options.effort() : settings.getDefaults().getDefaultRequest().effort());
  }

  @Override
  public void layoutUi(final @NotNull GridBuilder builder) {
    builder.addWidget(modelCombo, builder.getRow(), 0);
    builder.nextRow();
    builder.addWidget(effortCombo, builder.getRow(), 0);
  }

  private void setupCombo(final @NotNull SettingsCombo combo) {
    combo.populate();
    combo.addListener(event -> onChange.run());
  }
}
