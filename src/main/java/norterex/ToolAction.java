package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An external tool as an action of a standard window (StandardRepositoryCache makes one per tool): runs the tool's
 * command on the repository of the shown tab, after asking the tool's question if it has one.
 */
final class ToolAction extends Action2 {
    @NotNull
    private final Tool tool;
    @NotNull
    private final AppContext app;
    @NotNull
    private final StateProvider stateProvider;

    private ToolAction(@NotNull Tool tool, @NotNull AppContext app, @NotNull StateProvider stateProvider) {
        super(tool.getLabel());
        this.tool = tool;
        this.app = app;
        this.stateProvider = stateProvider;
    }

    @NotNull
    static ToolAction create(@NotNull Tool tool, @NotNull AppContext app, @NotNull StateProvider stateProvider) {
        return new ToolAction(tool, app, stateProvider);
    }

    /** Tells the menus showing the action to read its state: it is enabled while a tab shows a repository. */
    void start() {
        refresh();
    }

    @Override
    protected boolean isEnabled() {
        final RepoEvent event = stateProvider.getEvent();
        return event != null && tool.isActive() && tool.matches(NameUtils.normalizeCase(nameOf(event.getRepository().getPath())), true);
    }

    @Override
    protected void execute() {
        final RepoEvent event = stateProvider.getEvent();
        if (event == null) {
            return;
        }
        final Path root = event.getRepository().getPath();
        final String[] command;
        try {
            command = tool.getCommand().expand(name -> variables(root).get(name));
        } catch (IOException e) {
            ErrorDialogs.showError("stdToolInvalidCommand", tool.getLabel(), "The tool's command can't be run.", e.getMessage(),
                                   false, stateProvider.reporter);
            return;
        }
        final String prompt = tool.getPrompt();
        if (prompt == null) {
            launch(command, root);
            return;
        }
        new ConfirmDialog("stdToolPrompt", tool.getLabel(), expandPrompt(prompt, root), null, "Run", false,
                          stateProvider.reporter).show(result -> {
            if (result == ConfirmDialog.CONFIRMED) {
                launch(command, root);
            }
        });
    }

    private void launch(@NotNull String[] command, @NotNull Path directory) {
        new ToolRunner(tool, command, directory, stateProvider.reporter).start(app.getExecutor());
    }

    // the values of the tool variables for the repository; the others have none
    @NotNull
    private Map<String, String> variables(@NotNull Path root) {
        final Path git = app.getConfig().getGitSettings().getExecutable();
        final Path gitBin = git != null ? git.toAbsolutePath().getParent() : null;
        final Path gitDir = gitBin != null ? gitBin.getParent() : null;
        final Map<String, String> values = new HashMap<>();
        values.put(Tool.DIR_SETTING.getId(), root.toString());
        values.put(Tool.FILE_URI_SETTING.getId(), root.toUri().toString());
        if (git != null) {
            values.put(Tool.GIT_SETTING.getId(), git.toString());
        }
        if (gitDir != null) {
            values.put(Tool.GIT_DIR_SETTING.getId(), gitDir.toString());
        }
        return values;
    }

    @NotNull
    private String expandPrompt(@NotNull String prompt, @NotNull Path root) {
        String text = prompt;
        for (Map.Entry<String, String> entry : variables(root).entrySet()) {
            text = text.replace(JsonUtils.placeholder(entry.getKey()), entry.getValue());
        }
        return text;
    }

    @NotNull
    private static String nameOf(@Nullable Path path) {
        final Path name = path != null ? path.getFileName() : null;
        return name != null ? name.toString() : "";
    }
}
