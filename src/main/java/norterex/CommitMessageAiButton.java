/*
 * Builds an AI push button in the commit panel's container and drives composing. compose checks
 * the repository, the AI settings and the configuration, and may run the AI setup and re-enter
 * itself once a configuration exists. It then resolves HEAD as the base and passes itself as
 * executor to a CommitMessageComposer. execute turns the button into Stop, runs the composer's
 * callback on the app executor, and queues reasoning progress, message text and failures back with
 * Cleanup.asyncExec. The flags running and cancelled are shared between the UI thread and that
 * task.
 */
package norterex;

import com.miratra.norterex.AppContext;

import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The AI button of the commit pane: composes the commit message from the staged changes with the commit message prompt of
 * the repository's AI configuration (its LLM called with the user's API key); the answer streams into the message. Pressed
 * again while it composes, it stops. An unconfigured repository gets the AI setup (AiSetupActions) first; the button's
 * menu offers Reconfigure and Edit Config File.
 */
final class CommitMessageAiButton implements ComposeExecutor {
    // the tree git diffs an unborn HEAD against
    private static final String EMPTY_TREE = "4b825dc642cb6eb9a060e54bf8d69288fbee4904";

    @NotNull
    private final WtCommitPanel panel;
    @NotNull
    private final AppContext env;
    @NotNull
    private final Supplier<ConversationRef> repository;
    @NotNull
    private final ErrorReporter errorReporter;
    @NotNull
    private final Button button;
    /**
     * Set on the UI thread and read through the supplier handed to the callback on the executor
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Set in execute and cleared by the reset queued after the task ends; while it is true,
     * compose only requests a stop.
     */
    private boolean running;

    CommitMessageAiButton(@NotNull WtCommitPanel panel, @NotNull AppContext env, @NotNull Supplier<ConversationRef> repository,
                          @NotNull ErrorReporter errorReporter) {
        this.panel = panel;
        this.env = env;
        this.repository = repository;
        this.errorReporter = errorReporter;
        Composite container = (Composite) panel.getControl();
        button = new Button(container, SWT.PUSH);
        button.setText("AI");
        button.setToolTipText("Compose the commit message from the staged changes with AI");
        button.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        button.addListener(SWT.Selection, e -> compose());
        // its menu offers to reconfigure AI and to edit the generated configuration
        Menu menu = new Menu(button);
        button.setMenu(menu);
        // The menu is rebuilt on each Show, disposing the old items first so they don't pile up;
        // it stays empty without a repository or a readable configuration.
        menu.addListener(SWT.Show, e -> {
            for (MenuItem item : menu.getItems()) {
                item.dispose();
            }
            ConversationRef repo = repository.get();
            AiConfigEntry config = repo != null ? readConfig(repo) : null;
            if (config != null) {
                createSetup().addConfigMenuItems(repo, config, new ActionSink(false, menu), () -> readConfig(repo));
            }
        });
        container.layout(true);
    }

    @NotNull
    private AiSetupActions createSetup() {
        return new AiSetupActions(env, new AiClient(), ref -> env.getMetrics().record("commitMessage.ai.setup"), errorReporter);
    }

    /**
     * A read failure is shown in an error dialog and turned into null, which each caller takes as
     * a reason to stop.
     */
    @Nullable
    private AiConfigEntry readConfig(@NotNull ConversationRef repo) {
        try {
            return AiConfigEntry.read(repo.getConfigFile(), repo.getContext());
        } catch (AiConfigException e) {
            ErrorDialogs.showError("sgAiComposeConfig", "AI Commit Message", "The AI configuration could not be read.", e.getMessage(), false, errorReporter);
            return null;
        }
    }

    /** Starts composing the message, or stops it while it runs. */
    void compose() {
        // A press during a run only raises the cancel flag; the finally block in execute restores
        // the button once the task ends.
        if (running) {
            cancelled = true;
            return;
        }
        ConversationRef repo = repository.get();
        if (repo == null) {
            return;
        }
        AiSettings aiSettings = env.getAiSettings();
        if (aiSettings.isDisabled()) {
            ErrorDialogs.showMessage("sgAiComposeDisabled", "AI Commit Message", "The AI integration is disabled.",
                                     "Enable it in the preferences' AI Integration page.", false, errorReporter);
            return;
        }
        AiConfigEntry config = readConfig(repo);
        if (config == null) {
            return;
        }
        // an unconfigured repository gets the AI setup first; composing goes on once it wrote a configuration
        if (createSetup().generateIfNeeded(repo, config, () -> {
            // Runs after the setup: compose starts again only if the re-read configuration now has
            // a source other than missing; otherwise nothing happens.
            AiConfigEntry written = readConfig(repo);
            if (written != null && written.getSource() != AiConfigSource.missing) {
                compose();
            }
        })) {
            // True means the setup took over, and composing resumes only from the callback above.
            return;
        }
        PromptConfig prompt = PromptResolver.resolve(config, aiSettings);
        ClientEnvironmentFactory environments = RepoService.createClientFactory(env);
        CommitId base;
        try (Repository7 client = environments.createClientEnvironment(repo)) {
            String head;
            try {
                // With --verify and -q, rev-parse fails quietly when HEAD doesn't resolve; strip
                // drops the trailing newline before parsing.
                head = client.run(CommandOutput.NULL, CancelToken.NONE, "rev-parse", "--verify", "-q", "HEAD").strip();
            } catch (RepositoryException e) {
                // Any failure falls back to the empty tree, so parseId below still gets a full hex
                // id when HEAD has no commit.
                head = EMPTY_TREE;
            }
            base = client.getConfig().getRepository().getRefParser().parseId(head);
        }
        if (prompt == null) {
            ErrorDialogs.showMessage("sgAiComposeNotConfigured", "AI Commit Message", "The AI integration is not yet configured.",
                                     "The repository's Git config names no commit message prompt (norterex-ai-commit-message).", false, errorReporter);
            return;
        }
        ModelSettings settings = new ModelSettings(prompt);
        CommitMessageComposer composer = new CommitMessageComposer(new ModelProvider(settings, ApiKeyProviders.create(aiSettings)), settings,
                                                                   environments, this, env.getMetrics(), "commitMessage.ai.");
        // This object is passed as the composer's ComposeExecutor; the panel's current message
        // goes along with the diff against base.
        composer.generate(new GitDiffProvider(repo, base), panel.getMessage(), "Compose Commit Message", errorReporter);
    }

    @Override
    public void execute(CommitMessageComposer composer, String operationName, ComposeCallback callback, @Nullable ErrorReporter reporter) {
        // Clearing cancelled here keeps a stop request left over from an earlier run from ending
        // this one.
        running = true;
        cancelled = false;
        button.setText("Stop");
        button.setToolTipText(operationName + " with " + composer.getSettings().getProvider().getName());
        env.getExecutor().execute(() -> {
            try {
                // These callbacks run on the executor thread, so every UI update is queued with
                // asyncExec and first checks that its widget isn't disposed.
                callback.run(reasoning -> Cleanup.asyncExec(() -> {
                                 if (!button.isDisposed()) {
                                     button.setToolTipText("Thinking... (" + ((TextSequence) reasoning).length() + " characters)");
                                 }
                             }),
                             text -> {
                                 TextSequence answer = (TextSequence) text;
                                 // The answer is taken as a String here, so the queued update
                                 // shows the text as it stood at this call, even if more arrives
                                 // before the UI runs.
                                 String message = answer.substring(0, answer.length());
                                 Cleanup.asyncExec(() -> {
                                     if (!panel.getControl().isDisposed()) {
                                         panel.setMessage(message);
                                     }
                                 });
                             },
                             failure -> Cleanup.asyncExec(() -> ErrorDialogs.showError("sgAiComposeFailed", operationName,
                                                                                       "The commit message could not be composed.",
                                                                                       ((Throwable) failure).getMessage(), false,
                                                                                       reporter != null ? reporter : errorReporter)),
                             false, () -> cancelled);
            } finally {
                // Queued in finally so running clears and the button returns to AI even when the
                // callback throws; the flag is reset on the UI thread, where compose reads it.
                Cleanup.asyncExec(() -> {
                    running = false;
                    if (!button.isDisposed()) {
                        button.setText("AI");
                        button.setToolTipText("Compose the commit message from the staged changes with AI");
                    }
                });
            }
        });
    }
}
