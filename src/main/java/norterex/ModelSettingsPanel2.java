/*
 * Two combo boxes, one for the model and one for reasoning effort, whose item lists come from the
 * config and whose initial selections are the default preset's values. Every selection change runs
 * the onChange callback. getOptions reads the current selections into an EditRequest, and
 * setOptions reloads both lists, falling back to the default preset for any null field. createUi
 * must run before bindSettings, getOptions, setOptions or layoutUi, because those use the combo
 * fields it creates.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

final class ModelSettingsPanel2 implements AgentDeletePanel {
  private final @NotNull AgentConfig2 settings;
  private final @NotNull Runnable onChange;
  private ComboField modelCombo;
  private ComboField effortCombo;

  ModelSettingsPanel2(final @NotNull AgentConfig2 settings, final @NotNull Runnable onChange) {
    this.settings = settings;
    this.onChange = onChange;
  }

  @Override
  public void createUi(@NotNull Composite parent) {
    modelCombo = new ComboField("Model", parent);
    // Only the model combo gets a width hint; the effort combo keeps its default width.
    modelCombo.setWidthHint(20);
    modelCombo.setItems(settings.getModelNames(), settings.getDefaultPreset().getSettings().model());
    setupCombo(modelCombo);

    effortCombo = new ComboField("Reasoning Effort", parent);
    effortCombo.setItems(settings.getReasoningEfforts(), settings.getDefaultPreset().getSettings().effort());
    setupCombo(effortCombo);
  }

  @Override
  public void bindSettings(final @NotNull Mnemonics su) {
    modelCombo.bindTo(su);
    effortCombo.bindTo(su);
  }

  @Override
  public @NotNull EditRequest getOptions() {
    // The last two request fields are always null here, so only model and effort carry over from
    // the UI.
    return new EditRequest(modelCombo.getSelection(),
                           effortCombo.getSelection(),
                           null,
                           null);
  }


  @Override
  public void setOptions(final @NotNull EditRequest options) {
    modelCombo.setItems(settings.getModelNames(),
                        options.model() != null ? options.model() : settings.getDefaultPreset().getSettings().model());
    effortCombo.setItems(settings.getReasoningEfforts(),
                         options.effort() != null ? options.effort() : settings.getDefaultPreset().getSettings().effort());
  }

  @Override
  public void layoutUi(final @NotNull GridBuilder builder) {
    // The two combos are placed in column zero on consecutive rows.
    builder.add(modelCombo.getControl(), 0, builder.currentRow());
    builder.nextRow();
    builder.add(effortCombo.getControl(), 0, builder.currentRow());
  }

  private void setupCombo(final @NotNull ComboField combo) {
    combo.addChangeListener(event -> onChange.run());
  }
}
