package norterex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/** A repository's index and how the work tree stands to it, read for some paths. */
final class RepositoryIndex {
    /** The mode git gives a submodule's entry (a gitlink). */
    static final String GITLINK_MODE = "160000";

    @NotNull
    private final Repository7 repository;

    RepositoryIndex(@NotNull Repository7 repository) {
        this.repository = repository;
    }

    /** The index's entries below the path specs with their modes. */
    @NotNull
    Map<RelativePath, String> readModes(@NotNull List<String> pathSpecs) throws RepositoryException {
        final Map<RelativePath, String> modes = new LinkedHashMap<>();
        for (String record : run(pathSpecs, "ls-files", "-s", "-z").split("\0")) {
            // <mode> <object> <stage>\t<path>
            final int tab = record.indexOf('\t');
            if (tab > 0) {
                modes.put(RelativePath.of(record.substring(tab + 1)), record.substring(0, record.indexOf(' ')));
            }
        }
        return modes;
    }

    /** The status codes (index, work tree: git's XY) of the changed, untracked and ignored paths below the path specs. */
    @NotNull
    Map<RelativePath, String> readStatus(@NotNull List<String> pathSpecs) throws RepositoryException {
        final Map<RelativePath, String> status = new LinkedHashMap<>();
        final String[] records = run(pathSpecs, "status", "--porcelain", "-z", "--ignored", "--untracked-files=all").split("\0");
        for (int i = 0; i < records.length; i++) {
            final String record = records[i];
            if (record.length() < 4) {
                continue;
            }
            status.put(RelativePath.of(record.substring(3)), record.substring(0, 2));
            if (record.charAt(0) == 'R' || record.charAt(0) == 'C') {
                i++; // the path it came from
            }
        }
        return status;
    }

    // git with the arguments, then the path specs
    @NotNull
    private String run(@NotNull List<String> pathSpecs, @NotNull String... arguments) throws RepositoryException {
        final List<String> command = new ArrayList<>(List.of(arguments));
        command.add("--");
        command.addAll(pathSpecs);
        return repository.run(CommandOutput.NULL, CancelToken.NONE, command.toArray(String[]::new));
    }
}
