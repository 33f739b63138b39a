package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.miratra.norterex.AppContext;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The "Identity" page of a repository's settings: the user name and e-mail of the commits made in this repository, as
 * the repository's own config (.git/config) gives them; empty fields leave them to the global config (the Git Config
 * page of the preferences).
 */
final class RepositoryIdentityPage implements RepositorySettingsPage {
    @NotNull
    private final AppContext app;
    @NotNull
    private final Path git;
    @NotNull
    private final Path root;
    @NotNull
    private final Repository config;
    private final GitIdentityEditor identityEditor = new GitIdentityEditor();
    private final EditorRegistry editors = new EditorRegistry();

    RepositoryIdentityPage(@NotNull AppContext app, @NotNull Path git, @NotNull Path root) throws AiConfigException {
        this.app = app;
        this.git = git;
        this.root = root;
        final FileSystemAccess context = FileSystemAccess.create(null, null);
        final Path adminDir = RepositoryLayout.discover(root, context.getBaseDir(), true).getAdminDir();
        // the repository's own file only: what the global config gives shows on the Git Config page
        this.config = Repository.create(RepositoryLayout.readCommonDir(adminDir).resolve("config"), context);
        config.read();
    }

    @Override
    public String getTitle() {
        return "Identity";
    }

    @Override
    @NotNull
    public Control createControl(@NotNull Composite parent) {
        final Composite composite = WidgetSetup.createComposite(parent);
        final SectionBuilder builder = SectionBuilder.create(composite);
        WrappedLabel.add("The author of the commits made in this repository, as the repository's own Git config gives it. "
                + "Leave the fields empty to use the global Git config's.", 420, builder, composite);
        // name and e-mail with their checks; pasting "Name <e-mail>" into both selected fields fills both
        builder.gap().add(identityEditor.createControl(editors, composite));
        identityEditor.setIdentity(config.getString("user", null, "name"), config.getString("user", null, "email"));
        identityEditor.installPasteListener();
        return composite;
    }

    @Override
    public void applySettings(@NotNull Mnemonics settings) {
        // the identity editor's labels ("Full Name", "Git Email") take no mnemonics
    }

    @Override
    public boolean apply(@NotNull ErrorReporter window) {
        try {
            editors.checkAll();
        } catch (ValidationException e) {
            ErrorDialogs.showError("sgRepositorySettingsInvalid", getTitle(), e.getMessage() != null ? e.getMessage() : "The e-mail address is not valid.", null, false, window);
            return false;
        }
        final ChangeBatch identity = identityEditor.getIdentity();
        final List<CommandLine2> changes = new ArrayList<>();
        addChange("user.name", config.getString("user", null, "name"), Objects.requireNonNullElse((String) identity.first, ""), changes);
        addChange("user.email", config.getString("user", null, "email"), Objects.requireNonNullElse((String) identity.second, ""), changes);
        try {
            for (CommandLine2 change : changes) {
                new GitCommand(new GitContext(app, git, new WorkPath(root), window), new CommandContext() {
                }) {
                }.run(change, CommandOutput.NULL);
            }
            config.read();
        } catch (RepositoryException e) {
            ErrorDialogs.showError("sgRepositorySettingsFailed", getTitle(), "The repository's Git config could not be written.", e.getMessage(), false, window);
            return false;
        }
        return true;
    }

    // "git config --local" for a changed value; an emptied one is removed
    private static void addChange(@NotNull String key, @Nullable String old, @NotNull String value, @NotNull List<CommandLine2> changes) {
        if (Objects.equals(Objects.requireNonNullElse(old, ""), value)) {
            return;
        }
        changes.add(value.isEmpty()
                ? CommandLine2.of("config", new String[]{"--local", "--unset", key})
                : CommandLine2.of("config", new String[]{"--local", key, value}));
    }
}
