/*
 * Runs the AI setup dialog and writes the Git config that it generates. createContent builds the
 * URL, model and key fields and then each settings page. okPressed checks the key and the URL,
 * then has the pages save one by one. After that, on the settings executor, it verifies the LLM,
 * writes the generated file, stores the key and the rewording choices, and returns to the UI
 * thread to notify the listener and close. The static write and isGenerated find and remove the
 * include of that file in a config's layers.
 */
package norterex;

import com.miratra.norterex.AppContext;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The AI setup, and the writer of the AI configuration it generates: a Git config file named "norterex-ai" in the
 * program's settings folder that the user's global Git config includes (include.path), so the configuration is
 * "generated" (AiConfigSource.generated). The setup asks for the LLM (its URL, model and the user's API key) and shows
 * its pages (commit explanation, commit rewording); Finish checks the LLM with the key and writes the configuration, the
 * key into the AI settings. Without an API key, or with one the LLM refuses, it shows its message and writes nothing.
 */
final class AiConfigWriter extends BaseDialog {
    /**
     * isGeneratedInclude matches an include path that is exactly this name, or ends in "/" plus
     * this name once backslashes become slashes.
     */
    static final String GENERATED_FILE = "norterex-ai";
    /**
     * The subsection id of the single LLM written, the commit message prompt's subsection name,
     * and the LLM name when the URL yields no host.
     */
    private static final String LLM_ID = "default";
    /**
     * Fills the URL field when the config names no LLM, and supplies the host when the field is
     * left empty.
     */
    private static final String DEFAULT_URL = "https://api.openai.com/v1/";
    // one line: the config file writer writes values as they are
    private static final String COMMIT_PROMPT = "Write a commit message for the staged changes below: a subject line of at most 72 characters, "
                                                + "then, if needed, a blank line and a short body. " + PromptVariables.variable("gitDiff");
    /**
     * Written only when rewording is enabled, to the section that AiConfigEntry.read turns into
     * the reword prompt.
     */
    private static final String STASH_PROMPT = "Write a short subject for the stash with the changes below.";
    /**
     * Written only when explanation is enabled, as the "explain" commit annotation.
     */
    private static final String EXPLAIN_PROMPT = "Explain the commit with the changes below in a few sentences.";

    /**
     * Supplies the file access used for both configs, and is passed to the listener after Finish
     * succeeds.
     */
    @NotNull
    private final ConversationRef commit;
    /**
     * Its first LLM fills the URL field, and whether it has annotations sets the explanation
     * page's starting state.
     */
    @NotNull
    private final AiConfigEntry config;
    @NotNull
    private final AppContext settings;
    @NotNull
    private final AiClient client;
    /**
     * A raw Consumer, called on the UI thread with commit once everything is written.
     */
    @NotNull
    private final Consumer listener;
    /**
     * Controls are created and saved in this order.
     */
    @NotNull
    private final List<SettingsPage> pages;
    private Text urlField;
    private Text modelField;
    private Text keyField;
    /**
     * These two flags are set only through the setters below, and are read later inside the
     * executor task.
     */
    private boolean commitExplanationEnabled;
    private boolean commitRewordingEnabled;

    AiConfigWriter(@NotNull ConversationRef commit, @NotNull AiConfigEntry config, @NotNull AppContext settings, @NotNull AiClient client,
                   @NotNull Consumer listener, @NotNull ErrorReporter owner) {
        super(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL, "sgAiSetup", "AI Setup",
              "Connect NorteRex to an LLM with an OpenAI-compatible API: enter its URL, the model and your API key.", owner);
        setTitle("AI Setup");
        this.commit = commit;
        this.config = config;
        this.settings = settings;
        this.client = client;
        this.listener = listener;
        this.pages = List.of(new CommitExplainPage(this, !config.getEntries().isEmpty()),
                             new CommitRewordingPage(this, settings.getAiSettings().isCommitMessageRewording()));
        setOkButtonLabel("Finish");
    }

    void setCommitExplanationEnabled(boolean enabled) {
        commitExplanationEnabled = enabled;
    }

    void setCommitRewordingEnabled(boolean enabled) {
        commitRewordingEnabled = enabled;
    }

    @Override
    protected Control createContent(@NotNull Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));
        // Only the first LLM is used; the model and key fields always start empty, so both must be
        // entered again.
        AiProvider current = config.getProviders().isEmpty() ? null : config.getProviders().getFirst();
        urlField = field("LLM URL:", current != null ? current.endpoint("").toString() : DEFAULT_URL, SWT.NONE, composite);
        modelField = field("Model:", "", SWT.NONE, composite);
        // SWT.PASSWORD hides the typed key.
        keyField = field("API key:", "", SWT.PASSWORD, composite);
        for (SettingsPage page : pages) {
            Label title = new Label(composite, SWT.NONE);
            title.setText(page.getTitle());
            title.setFont(Cleanup.getTheme().getHeaderFont());
            // A span of two columns lets titles, descriptions and page controls run across both
            // the label and the field columns.
            title.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
            Label description = new Label(composite, SWT.WRAP);
            description.setText(page.getDescription());
            GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
            // Without a width hint the wrapping label would widen the dialog to fit its text
            // instead of wrapping.
            data.widthHint = 480;
            description.setLayoutData(data);
            page.createControl(composite).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        }
        return composite;
    }

    @NotNull
    private static Text field(@NotNull String label, @NotNull String value, int style, @NotNull Composite parent) {
        new Label(parent, SWT.NONE).setText(label);
        Text text = new Text(parent, SWT.BORDER | SWT.SINGLE | style);
        text.setText(value);
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        data.widthHint = 360;
        text.setLayoutData(data);
        return text;
    }

    @Override
    protected void okPressed() {
        String url = urlField.getText().strip();
        String model = modelField.getText().strip();
        String apiKey = keyField.getText().strip();
        // The key is checked first: an empty key returns before the URL is parsed, the dialog
        // stays open and nothing is written.
        if (apiKey.isEmpty()) {
            ErrorDialogs.showMessage("sgAiSetupNoKey", "AI Setup", "An API key is needed.",
                                     "Enter the API key of the LLM; nothing was written.", false, getErrorReporter());
            return;
        }
        String host;
        try {
            host = URI.create(url.isEmpty() ? DEFAULT_URL : url).getHost();
        } catch (IllegalArgumentException e) {
            ErrorDialogs.showMessage("sgAiSetupBadUrl", "AI Setup", "The LLM URL is not valid.",
                                     "Enter a valid URL of the LLM; nothing was written.", false, getErrorReporter());
            return;
        }
        // The host becomes the LLM's display name.
        AiProvider llm = new AiProvider(LLM_ID, host != null ? host : LLM_ID, ProviderKind.OPENAI, url);
        // The network check and the file writes run off the UI thread, after every page has saved.
        // Verifying first means a refused key stops the task before anything is written. The stash
        // rewording setting follows the commit rewording flag.
        savePages(0, () -> settings.getExecutor().execute(() -> {
            try {
                client.verify(llm, model, apiKey);
                writeGenerated(llm, model);
                settings.getAiSettings().setApiKey(llm, apiKey);
                settings.getAiSettings().setCommitMessageRewording(commitRewordingEnabled);
                settings.getAiSettings().setStashRewording(commitRewordingEnabled);
                // Widgets may only be touched on the UI thread, so the listener and close are
                // posted there.
                Cleanup.asyncExec(() -> {
                    listener.accept(commit);
                    handleClose(OK);
                });
            } catch (IOException | RepositoryException e) {
                Cleanup.asyncExec(() -> ErrorDialogs.showError("sgAiSetupFailed", "AI Setup", "The AI configuration was not written.",
                                                               e.getMessage(), false, getErrorReporter()));
            }
        }));
    }

    // each page saves its choices, then the next one
    private void savePages(int index, @NotNull Runnable done) {
        // Each page's onSave gets a callback that saves the next page. With two pages:
        // savePages(0), then page 0 calls savePages(1), then page 1 calls savePages(2), which runs
        // done. A page that never calls back stops the chain.
        if (index == pages.size()) {
            done.run();
        } else {
            pages.get(index).onSave(() -> savePages(index + 1, done));
        }
    }

    /** Writes the generated file and includes it from the user's global Git config. */
    private void writeGenerated(@NotNull AiProvider llm, @NotNull String model) throws RepositoryException {
        FileSystemAccess context = commit.getContext();
        Path file = settings.getDataDirectory().resolve(GENERATED_FILE).toAbsolutePath();
        try {
            // Deleting first makes Repository.create start empty, so values from an earlier setup,
            // such as a stash prompt, do not remain.
            Files.deleteIfExists(file);
            Repository generated = Repository.create(file, context);
            generated.setValues("norterex-ai-llm", llm.getId(), "name", List.of(llm.getName()));
            generated.setValues("norterex-ai-llm", llm.getId(), "kind", List.of(ProviderKind.OPENAI.getId()));
            generated.setValues("norterex-ai-llm", llm.getId(), "url", List.of(llm.endpoint("").toString()));
            // The commit message prompt is always written, whichever pages are enabled.
            writePrompt(generated, "norterex-ai-commit-message", LLM_ID, llm, model, COMMIT_PROMPT);
            if (commitRewordingEnabled) {
                // A null name writes a section without a subsection, which matches how read looks
                // it up.
                writePrompt(generated, "norterex-ai-stash-message", null, llm, model, STASH_PROMPT);
            }
            if (commitExplanationEnabled) {
                writePrompt(generated, AnnotationConfig.SECTION, "explain", llm, model, EXPLAIN_PROMPT);
                generated.setValues(AnnotationConfig.SECTION, "explain", "name", List.of("Explain"));
                generated.setValues(AnnotationConfig.SECTION, "explain", "mode", List.of("interactive"));
            }
            Repository global = Repository.openDefault(context);
            // Reads the include.path values of the global file itself. The absolute path is added
            // only once, so repeating the setup adds no duplicate; setValues then writes the whole
            // list.
            List<String> includes = new ArrayList<>(((Repository) global.getConfig(null)).getValues("include", null, "path"));
            if (!includes.contains(file.toString())) {
                includes.add(file.toString());
                global.setValues("include", null, "path", includes);
            }
        } catch (IOException | IllegalStateException | AiConfigException e) {
            // Wrapped as a RepositoryException so that okPressed's catch shows the message.
            throw new RepositoryException("The AI configuration could not be written: " + e.getMessage(), e);
        }
    }

    private static void writePrompt(@NotNull Repository config, @NotNull String section, @Nullable String name, @NotNull AiProvider llm,
                                    @NotNull String model, @NotNull String prompt) {
        config.setValues(section, name, "llm", List.of(llm.getId()));
        // An empty model leaves the key out, just as AiClient leaves "model" out of its request.
        if (!model.isEmpty()) {
            config.setValues(section, name, "model", List.of(model));
        }
        config.setValues(section, name, "prompt", List.of(prompt));
    }

    /** Whether one of the config's files includes the generated AI configuration. */
    static boolean isGenerated(@NotNull Repository config) {
        return config.getValues("include", null, "path").stream().anyMatch(AiConfigWriter::isGeneratedInclude);
    }

    /**
     * Writes the config without the generated AI configuration: the include of the generated file is removed from the
     * config file that has it, so AI is unconfigured again and the AI button offers the setup once AI is enabled again.
     */
    static void write(@NotNull Repository config, @NotNull FileSystemAccess context) throws RepositoryException {
        try {
            // Walks the layer and then its parents; a layer without a file has nothing to write.
            for (Repository layer = config; layer != null; layer = layer.getParent()) {
                if (layer.getFile() == null) {
                    continue;
                }
                List<String> includes = ((Repository) layer.getConfig(null)).getValues("include", null, "path");
                List<String> kept = new ArrayList<>(includes.stream().filter(path -> !isGeneratedInclude(path)).toList());
                // Only layers that held a generated include are rewritten. [a, /x/norterex-ai]
                // keeps [a]; [/x/norterex-ai] keeps nothing, so the key is unset rather than
                // written empty.
                if (kept.size() != includes.size()) {
                    if (kept.isEmpty()) {
                        layer.unset("include", null, "path");
                    } else {
                        layer.setValues("include", null, "path", kept);
                    }
                }
            }
            // Reloads so that config reflects the rewritten files.
            config.refreshIfChanged();
        } catch (IllegalStateException | AiConfigException e) {
            throw new RepositoryException("The AI configuration could not be written: " + e.getMessage(), e);
        }
    }

    private static boolean isGeneratedInclude(@Nullable String path) {
        // && binds tighter than ||, so the null check guards only the suffix test; equals(null) is
        // false, so a null path gives false. "C:\d\norterex-ai" matches, "my-norterex-ai" does
        // not.
        return path != null && path.replace('\\', '/').endsWith("/" + GENERATED_FILE) || GENERATED_FILE.equals(path);
    }
}
