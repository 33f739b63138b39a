package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An external tool as an action of a standard window (StandardRepositoryCache makes one per tool): runs the tool's
 * command on each selected file or folder of the shown tab (its repository while none is selected), with the selected
 * commit, after asking the tool's question if it has one.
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
        return event != null && tool.isActive() && targets(event).stream()
                .allMatch(target -> tool.matches(NameUtils.normalizeCase(nameOf(target)), Files.isDirectory(target)));
    }

    // the selected files and folders of the shown pane, or the repository while none is selected
    @NotNull
    private List<Path> targets(@NotNull RepoEvent event) {
        final List<Path> targets = new ArrayList<>();
        for (SelectedEntry entry : new Commit(stateProvider).getSelection().getEntries()) {
            targets.add(TreeKey.resolve(entry.getTreeKey()));
        }
        return targets.isEmpty() ? List.of(event.getRepository().getPath()) : targets;
    }

    @Override
    protected void execute() {
        final RepoEvent event = stateProvider.getEvent();
        if (event == null) {
            return;
        }
        final Path root = event.getRepository().getPath();
        final CommitId commit = CommitEntry.keyOf(event.getCommitLog().getSelectedCommit());
        final List<Path> targets = targets(event);
        final List<String[]> commands = new ArrayList<>();
        try {
            for (Path target : targets) {
                commands.add(tool.getCommand().expand(name -> variables(root, target, commit).get(name)));
            }
        } catch (IOException e) {
            ErrorDialogs.showError("stdToolInvalidCommand", tool.getLabel(), "The tool's command can't be run.", e.getMessage(),
                                   false, stateProvider.reporter);
            return;
        }
        final Runnable launch = () -> {
            for (int i = 0; i < targets.size(); i++) {
                launch(commands.get(i), Files.isDirectory(targets.get(i)) ? targets.get(i) : targets.get(i).getParent());
            }
        };
        final String prompt = tool.getPrompt();
        if (prompt == null) {
            launch.run();
            return;
        }
        new ConfirmDialog("stdToolPrompt", tool.getLabel(), expandPrompt(prompt, variables(root, targets.getFirst(), commit)), null,
                          "Run", false, stateProvider.reporter).show(result -> {
            if (result == ConfirmDialog.CONFIRMED) {
                launch.run();
            }
        });
    }

    private void launch(@NotNull String[] command, @NotNull Path directory) {
        new ToolRunner(tool, command, directory, stateProvider.reporter).start(app.getExecutor());
    }

    // the values of the tool variables for the target file or folder of the repository; the others have none
    @NotNull
    private Map<String, String> variables(@NotNull Path root, @NotNull Path target, @Nullable CommitId commit) {
        final Path git = app.getConfig().getGitSettings().getExecutable();
        final Path gitBin = git != null ? git.toAbsolutePath().getParent() : null;
        final Path gitDir = gitBin != null ? gitBin.getParent() : null;
        final Map<String, String> values = new HashMap<>();
        values.put(Tool.DIR_SETTING.getId(), target.toString());
        values.put(Tool.FILE_URI_SETTING.getId(), target.toUri().toString());
        if (commit != null) {
            values.put(Tool.COMMIT_SETTING.getId(), commit.toHexString());
        }
        if (git != null) {
            values.put(Tool.GIT_SETTING.getId(), git.toString());
        }
        if (gitDir != null) {
            values.put(Tool.GIT_DIR_SETTING.getId(), gitDir.toString());
        }
        return values;
    }

    @NotNull
    private String expandPrompt(@NotNull String prompt, @NotNull Map<String, String> variables) {
        String text = prompt;
        for (Map.Entry<String, String> entry : variables.entrySet()) {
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
