/*
 * Builds a set of submodule entries from the path lines of the working tree's .gitmodules, matched
 * with a regular expression. Each entry gets a status: none when its folder lacks .git, modified
 * when the current working-tree details list its path, and clean otherwise. Entries keep the order
 * of the file. Instances come only from of(), which reads the file again on each call.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The submodules of the shown repository, as its .gitmodules lists them: a submodule whose folder has no .git is not
 * checked out; one the working tree lists as changed is modified.
 */
final class SubmoduleList {
    /**
     * Multiline mode ties each match to one line, and the lazy group stops before trailing spaces,
     * so "  path = lib/a  " yields "lib/a"; lines other than path lines do not match.
     */
    private static final Pattern PATH = Pattern.compile("^\\s*path\\s*=\\s*(.+?)\\s*$", Pattern.MULTILINE);

    @NotNull
    private final Set<SubmoduleEntry> submodules;

    private SubmoduleList(@NotNull Set<SubmoduleEntry> submodules) {
        this.submodules = submodules;
    }

    /** Null while the window shows no opened repository. */
    @Nullable
    static SubmoduleList of(@NotNull ViewState state) {
        final RepoEvent event = state.event;
        if (event == null) {
            return null;
        }
        final ConversationRef repository = event.getRepository();
        final Path work = repository.getPath();
        // Paths of the changed working-tree files; this stays empty while no details are loaded,
        // so every checked-out submodule then counts as clean.
        final Set<RelativePath> changed = new java.util.HashSet<>();
        if (state.details != null) {
            for (WorkingTreeFile file : state.details.getFiles()) {
                changed.add(file.getPath());
            }
        }
        final Set<SubmoduleEntry> submodules = new LinkedHashSet<>();
        final Path gitmodules = work.resolve(".gitmodules");
        // Without a regular .gitmodules file the list is empty, not null.
        if (Files.isRegularFile(gitmodules)) {
            try {
                final Matcher matcher = PATH.matcher(Files.readString(gitmodules, StandardCharsets.UTF_8));
                while (matcher.find()) {
                    final RelativePath path = RelativePath.of(matcher.group(1));
                    // Files.exists is true for a .git folder and for a .git file alike.
                    final SubmoduleStatus status = !Files.exists(RelativePath.resolveIn(work, path).resolve(".git")) ? null
                                                   : changed.contains(path) ? SubmoduleStatus.MODIFIED : SubmoduleStatus.CLEAN;
                    submodules.add(new SubmoduleEntry(path, () -> repository, status));
                }
            } catch (IOException e) {
                // an unreadable .gitmodules lists no submodules
            }
        }
        return new SubmoduleList(submodules);
    }

    @NotNull
    Set<SubmoduleEntry> getSubmodules() {
        return submodules;
    }
}
