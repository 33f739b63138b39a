/*
 * Shows the user name and e-mail from a read Git config on a "Git Config" page and writes edits
 * back to the .gitconfig file in the base directory by running git config. create gives no page
 * without a config. createControl must run before applySettings or apply, since both use the text
 * fields it makes. apply compares each trimmed field with the config's current value, runs one git
 * config per changed key, then rereads the config so that later comparisons see the new values.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The "Git Config" page: the user name and e-mail of the commits, from the user's global Git config (~/.gitconfig). */
final class GitSettingsPanel implements Named {
    @NotNull
    private final Repository config;
    @NotNull
    private final FileSystemAccess context;
    /**
     * Wrap width for the page's explanatory label.
     */
    private final int maxWidth;
    /**
     * Null until createControl builds the fields.
     */
    private TextField nameField;
    private TextField emailField;

    private GitSettingsPanel(@NotNull Repository config, @NotNull FileSystemAccess context, int maxWidth) {
        this.config = config;
        this.context = context;
        this.maxWidth = maxWidth;
    }

    /** The page for the read config; none when the config couldn't be read. */
    @Nullable
    static GitSettingsPanel create(@Nullable Repository config, @NotNull FileSystemAccess context, int maxWidth, @NotNull ErrorReporter owner) {
        return config != null ? new GitSettingsPanel(config, context, maxWidth) : null;
    }

    @Override
    public String getTitle() {
        return "Git Config";
    }

    @Override
    @NotNull
    public Control createControl(@NotNull Composite parent) {
        final Composite composite = WidgetSetup.createComposite(parent);
        final SectionBuilder builder = SectionBuilder.create(composite);
        WrappedLabel.add("The author of your commits, as your global Git config (" + getGlobalFile() + ") gives it.", maxWidth, builder, composite);
        nameField = TextField.create("User name:", composite);
        nameField.setText(config.getString("user", null, "name"));
        builder.gap().add(nameField);
        emailField = TextField.create("E-mail:", composite);
        emailField.setText(config.getString("user", null, "email"));
        builder.add(emailField);
        return composite;
    }

    @Override
    public void applySettings(@NotNull Mnemonics settings) {
        nameField.bindTo(settings);
        emailField.bindTo(settings);
    }

    /** Writes the changed values to the global config with "git config --file", then continues with {@code onDone}; a failure is shown instead. */
    void apply(@NotNull ErrorReporter window, @NotNull Runnable onDone) {
        // Each entry is a {key, new value} pair. An entry is added only for a key whose value
        // differs.
        final List<String[]> changes = new ArrayList<>();
        // For example, a stored name "Ann" and a field " Ann " trim to equal values, so nothing is
        // added. An emptied field with a stored name adds ("user.name", ""), which later unsets
        // the key.
        addChange("user.name", config.getString("user", null, "name"), nameField.getText().trim(), changes);
        addChange("user.email", config.getString("user", null, "email"), emailField.getText().trim(), changes);
        try {
            for (String[] change : changes) {
                runGitConfig(change[0], change[1]);
            }
            // Reread so the config matches the file. If a write fails, the keys written before it
            // stay written and this reread is skipped.
            config.read();
        }
        catch (IOException | AiConfigException e) {
            ErrorDialogs.showError("sgGitConfigFailed", getTitle(), "The Git config could not be written.", e.getMessage(), false, window);
            return;
        }
        onDone.run();
    }

    @NotNull
    private Path getGlobalFile() {
        return context.getBaseDir().resolve(".gitconfig");
    }

    private static void addChange(@NotNull String key, @Nullable String old, @NotNull String value, @NotNull List<String[]> changes) {
        // A missing key counts as "", so an empty field for an absent key is no change.
        if (!Objects.equals(Objects.requireNonNullElse(old, ""), value)) {
            changes.add(new String[] {key, value});
        }
    }

    private void runGitConfig(@NotNull String key, @NotNull String value) throws IOException {
        final List<String> command = new ArrayList<>(List.of("git", "config", "--file", getGlobalFile().toString()));
        // An empty value removes the key rather than storing an empty string.
        if (value.isEmpty()) {
            command.addAll(List.of("--unset", key));
        }
        else {
            command.addAll(List.of(key, value));
        }
        // Stderr is merged into stdout so the output holds git's error text. The output is read to
        // its end before waitFor, so a full pipe cannot block the process.
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final String output;
        try (InputStream in = process.getInputStream()) {
            output = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        try {
            final int exit = process.waitFor();
            // "--unset" of a missing key exits with 5
            if (exit != 0 && !(value.isEmpty() && exit == 5)) {
                // The message is git's own text, or the exit code when git printed nothing.
                throw new IOException(output.isEmpty() ? "git config exited with " + exit : output);
            }
        }
        catch (InterruptedException e) {
            // Restore the interrupt flag so that callers further up can still see it.
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
    }
}
