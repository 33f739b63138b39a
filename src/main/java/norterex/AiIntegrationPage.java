/*
 * Builds a settings page that reports whether the AI integration is globally disabled, generated,
 * manually configured or not yet configured, and offers a single checkbox in three of those
 * states. The factory reads the repository's AI config once and keeps only its source;
 * createControl then picks a layout from the global disabled flag and that source, and records
 * which value the checkbox writes. saveAndContinue writes only after createControl has run and the
 * box is checked, and rewrites the repository config in the generated case; in every other path it
 * just calls onComplete.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AiIntegrationPage
  implements Named {
  /**
   * Its settings store holds the global disabled flag, which createControl reads to pick the
   * layout and saveAndContinue writes.
   */
  @NotNull
  private final CodexConfigFile aiContext;

  /**
   * Null when there is no repository, the config read failed or no entry was found; all of these
   * fall into the "not yet configured" branch.
   */
  @Nullable
  private final AiConfigSource configSource;

  @Nullable
  private final Repository repository;

  @NotNull
  private final FileSystemAccess repositoryContext;

  private final int labelWidth;

  /**
   * Null until createControl runs and also null in the manually configured branch, so
   * applySettings and saveAndContinue both check it first.
   */
  private CheckBoxField enableOption;
  // value stored as the global "disabled" setting when the option is checked
  private boolean disableGlobally;
  /**
   * Set only at the end of createControl; while false, saveAndContinue skips every write and goes
   * straight to onComplete.
   */
  private boolean controlCreated;

  public static AiIntegrationPage create(@NotNull final CodexConfigFile aiContext,
                                         @Nullable final Repository repository,
                                         @NotNull final FileSystemAccess repositoryContext,
                                         final int labelWidth) {
    // Stays null without a repository; a read failure is logged as a warning and not rethrown, so
    // the page still opens with a null source.
    AiConfigEntry entry = null;

    try {
      if (repository != null) {
        entry = AiConfigEntry.read(repository, repositoryContext);
      }
    } catch (AiConfigException e) {
      LoggerFactory.getLogger("preferences.ai").warn("failed to read AI config", e);
    }

    final AiConfigSource configSource = entry != null ?
                                        entry.getSource() :
                                        null;
    return new AiIntegrationPage(aiContext, configSource, repository, repositoryContext, labelWidth);
  }

  private AiIntegrationPage(@NotNull final CodexConfigFile aiContext,
                            @Nullable final AiConfigSource configSource,
                            @Nullable final Repository repository,
                            @NotNull final FileSystemAccess repositoryContext,
                            final int labelWidth) {
    this.aiContext = aiContext;
    this.configSource = configSource;
    this.repository = repository;
    this.repositoryContext = repositoryContext;
    this.labelWidth = labelWidth;
  }

  @Override
  public String getTitle() {
    return "AI Integration";
  }

  @Override
  @NotNull
  public Control createControl(@NotNull final Composite parent) {
    final Composite composite = WidgetSetup.createComposite(parent);
    final SectionBuilder builder = SectionBuilder.create(composite);

    // The global disabled flag is checked first, so a repository with a generated config still
    // shows the enable checkbox while the flag is set.
    if (aiContext.getSettingsStore().isDisabled()) {
      showStatusLine("disabled globally", "", composite, builder);
      builder.gap();
      enableOption = new CheckBoxField("Enable AI integration", composite);
      // Checking "Enable" stores false as the disabled flag, which turns the integration back on.
      disableGlobally = false;
      builder.add(enableOption.getControl());
      builder.gap();
      builder.add(InfoLabel.create("When enabled, the AI button appears in the Commit Message view and the Commit dialog. Click it to complete the initial setup.", Cleanup.getTheme().subtleColor(), labelWidth, composite));
    } else if (configSource == AiConfigSource.generated) {
      showStatusLine("configured globally", ". Change it via AI button > *Reconfigure*", composite, builder);
      builder.gap();
      enableOption = new CheckBoxField("Disable AI integration (globally)", composite);
      // Here a checked box stores true, disabling the integration for all repositories.
      disableGlobally = true;
      builder.add(enableOption.getControl());
      builder.gap();

      showDocsLink(composite, builder);
    } else if (configSource == AiConfigSource.present) {
      showStatusLine("manually configured", "", composite, builder);
      builder.gap();
      builder.add(InfoLabel.create("To change it, edit your Git config files directly.", Cleanup.getTheme().subtleColor(), labelWidth, composite));
      builder.gap();

      // This branch creates no checkbox, so enableOption stays null and saving changes nothing.
      showDocsLink(composite, builder);
    } else {
      showStatusLine("not yet configured", " (globally)", composite, builder);
      builder.gap();
      builder.add(InfoLabel.create("To configure, click the AI button in the Commit Message view or the Commit dialog.", Cleanup.getTheme().subtleColor(), labelWidth, composite));
      // The checkbox is created here but added after the gap, because the order of builder.add
      // calls sets the on-screen order, not creation order.
      enableOption = new CheckBoxField("Force disabling AI integration (globally)", composite);
      disableGlobally = true;
      builder.gap();
      builder.add(enableOption.getControl());
      builder.gap();
      builder.add(InfoLabel.create("Note: Some repositories may already have per-repository AI settings.", Cleanup.getTheme().subtleColor(), labelWidth, composite));
    }

    controlCreated = true;
    return composite;
  }

  @Override
  public void applySettings(@NotNull final Mnemonics settings) {
    // Nothing is bound if this runs before createControl or in the manually configured branch.
    if (enableOption != null) {
      enableOption.bindTo(settings);
    }
  }

  public void saveAndContinue(@NotNull final ErrorReporter errorReporter, @NotNull final Runnable onComplete) {
    if (controlCreated) {
      // An unchecked box leaves every setting as it was.
      if (enableOption != null && enableOption.isSelected()) {
        aiContext.getSettingsStore().setDisabled(disableGlobally);

        // Only the generated case also rewrites the repository config, after the global flag is
        // already stored; on a RepositoryException the error is shown and the method returns
        // without calling onComplete.
        if (repository != null && configSource == AiConfigSource.generated) {
          try {
            AiConfigWriter.write(repository, repositoryContext);
          } catch (RepositoryException e) {
            ErrorDialogs.showError(e, false, errorReporter);
            return;
          }

          onComplete.run();
        } else {
          onComplete.run();
        }
      } else {
        onComplete.run();
      }
    } else {
      onComplete.run();
    }
  }

  /**
   * For example, status "configured globally" with suffix ". Change it via AI button >
   * *Reconfigure*" gives "The AI integration is *configured globally*. Change it via AI button >
   * *Reconfigure*.", with the asterisks around the status used by the label's markup.
   */
  private void showStatusLine(@NotNull final String status, @NotNull final String suffix,
                              @NotNull final Composite composite, @NotNull final SectionBuilder builder) {
    builder.add(InfoLabel.create("The AI integration is *" + status + "*" + suffix + ".", Cleanup.getTheme().infoColor(), labelWidth, composite, LinkActions.DEFAULT));
  }

  /**
   * The bracketed part holds a link target followed by its visible text, handled through
   * LinkActions.DEFAULT.
   */
  private void showDocsLink(@NotNull final Composite composite, @NotNull final SectionBuilder builder) {
    builder.add(InfoLabel.create("Learn how to tailor AI for your projects with the complete [https://docs.vendor.example/Latest/Manual/Integrations/AI NorteRex AI Integration documentation].", Cleanup.getTheme().subtleColor(), labelWidth, composite, LinkActions.DEFAULT));
  }
}
