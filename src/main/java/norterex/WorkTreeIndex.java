package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The index of a work tree, as files of the work tree are taken into it. */
final class WorkTreeIndex {
    @NotNull
    private final Repository7 repository;

    WorkTreeIndex(@NotNull Repository7 repository) {
        this.repository = repository;
    }

    /**
     * Takes the files as the work tree has them into the index; with add a file new to the index is added, with remove
     * a file missing in the work tree is removed from it.
     */
    void updateIndex(@NotNull List<RelativePath> paths, boolean add, boolean remove, @NotNull CommandOutput output,
                     @NotNull Action3 progress) throws RepositoryException {
        final List<String> arguments = new ArrayList<>(List.of("update-index"));
        if (add) {
            arguments.add("--add");
        }
        if (remove) {
            arguments.add("--remove");
        }
        arguments.add("--");
        for (RelativePath path : paths) {
            arguments.add(path.getPath());
        }
        progress.setText("Staging " + paths.size() + (paths.size() == 1 ? " file" : " files"));
        repository.run(output, CancelToken.NONE, arguments.toArray(String[]::new));
    }
}
