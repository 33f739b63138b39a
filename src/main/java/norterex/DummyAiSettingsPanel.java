/*
 * Settings page for the dummy backend. createContent builds an explanatory label and a worktree
 * checkbox seeded from the config, attach binds the checkbox to mnemonics, and stop writes the
 * checkbox state back to the config. attach and stop skip the checkbox if createContent has not
 * yet run.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

public final class DummyAiSettingsPanel implements SpeechInputHandler {
  private final @NotNull AgentConfig2 settings;
  private CheckBoxField worktreeCheckbox;

  public DummyAiSettingsPanel(final @NotNull AgentConfig2 settings) {
    this.settings = settings;
  }

  @Override
  public void createContent(final @NotNull Composite parent) {
    final var description = InfoLabel.create(
      "The debug-only Dummy AI backend is enabled by `norterex.debug.dummyAiAgent=true`. "
      + "NorteRex auto-configures it to launch an internal helper process that emits "
      + "a Codex-compatible `hello, <number>!` response for end-to-end Agent workflow testing.",
      Cleanup.getTheme().getLabelFont(), 600, parent);

    worktreeCheckbox = new CheckBoxField("Run Dummy AI in a dedicated NorteRex worktree", parent);
    // Shows the currently stored worktree setting when the page is built.
    worktreeCheckbox.setSelected(settings.isUseManagedWorktree());

    final var builder = SectionBuilder.create(parent);
    builder.add(description);
    builder.gap();
    builder.add(worktreeCheckbox.getControl());
  }

  @Override
  public void attach(final @NotNull Mnemonics su) {
    if (worktreeCheckbox != null)
      worktreeCheckbox.bindTo(su);
  }

  @Override
  public void stop() {
    settings.save();
    if (worktreeCheckbox != null)
      settings.setUseManagedWorktree(worktreeCheckbox.isSelected());
  }
}
