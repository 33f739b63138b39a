package norterex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** The changes of a repository's work tree and index, as {@code git status} reports them. */
public final class WorkTreeStatus {
    private final @NotNull Repository7 repository;

    WorkTreeStatus(@NotNull Repository7 repository) {
        this.repository = repository;
    }

    /** Whether nothing is changed or staged; untracked files count if asked, submodules as the filter says. */
    public boolean isClean(boolean untracked, @NotNull StatusFilter submodules) throws RepositoryException {
        return isEmpty(untracked, false, "--ignore-submodules=" + submodules.name().toLowerCase(Locale.ROOT));
    }

    /** Whether nothing is changed or staged, submodules included unless told otherwise. */
    public boolean isUnmodified(boolean untracked, boolean ignored, boolean ignoreSubmodules) throws RepositoryException {
        return isEmpty(untracked, ignored, ignoreSubmodules ? "--ignore-submodules=all" : "--ignore-submodules=none");
    }

    /** The changed, staged and untracked files (ignored ones too if asked), in git's order (a background scan: it takes no index lock the program's own git work then meets). */
    public @NotNull List<WorkingTreeFile> readFiles(boolean ignored) throws RepositoryException {
        List<String> arguments = new ArrayList<>(List.of("--no-optional-locks", "status", "--porcelain=v1", "-z", "--untracked-files=all"));
        if (ignored) {
            arguments.add("--ignored");
        }
        String[] records = repository.run(CommandOutput.NULL, CancelToken.NONE, arguments.toArray(String[]::new)).split("\0");
        List<WorkingTreeFile> files = new ArrayList<>();
        for (int i = 0; i < records.length; i++) {
            String record = records[i];
            if (record.length() < 4) {
                continue;
            }
            char index = record.charAt(0);
            // a rename or copy in the index is followed by the path it came from
            FileOrigin origin = (index == 'R' || index == 'C') && i + 1 < records.length
                                ? new FileOrigin(RelativePath.of(records[++i]), index == 'C') : null;
            files.add(new WorkingTreeFile(RelativePath.of(record.substring(3)), origin, index, record.charAt(1)));
        }
        return files;
    }

    /** The tracked files git status doesn't report, with their tags as "git ls-files -v" gives them; none of the others. */
    public @NotNull List<WorkingTreeFile> readUnreportedFiles(@NotNull List<WorkingTreeFile> reported) throws RepositoryException {
        Set<RelativePath> listed = new HashSet<>();
        for (WorkingTreeFile file : reported) {
            listed.add(file.getPath());
        }
        List<WorkingTreeFile> files = new ArrayList<>();
        for (String record : repository.run(CommandOutput.NULL, CancelToken.NONE, "ls-files", "-v", "-z").split("\0")) {
            char tag = record.length() > 2 ? record.charAt(0) : 0;
            RelativePath path = tag != 0 ? RelativePath.of(record.substring(2)) : null;
            if ((tag == 'H' || tag == 'h' || tag == 'S' || tag == 's') && !listed.contains(path)) {
                files.add(new WorkingTreeFile(path, tag));
            }
        }
        return files;
    }

    private boolean isEmpty(boolean untracked, boolean ignored, @NotNull String submodules) throws RepositoryException {
        List<String> arguments = new ArrayList<>(List.of("status", "--porcelain", submodules,
                                                         untracked ? "--untracked-files=all" : "--untracked-files=no"));
        if (ignored) {
            arguments.add("--ignored");
        }
        return repository.run(CommandOutput.NULL, CancelToken.NONE, arguments.toArray(String[]::new)).isEmpty();
    }
}
