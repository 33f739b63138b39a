package norterex;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** A file or folder selected in a files pane. */
public final class SelectedEntry implements FileEntry {
    @NotNull
    private final TreeKey treeKey;

    public SelectedEntry(@NotNull TreeKey treeKey) {
        this.treeKey = treeKey;
    }

    @NotNull
    public TreeKey getTreeKey() {
        return treeKey;
    }

    @NotNull
    @Override
    public RelativePath getPath() {
        return treeKey.getPath();
    }

    /** A folder with a ".git" is a submodule, another folder a folder; anything else (a missing file too) a file. */
    @NotNull
    @Override
    public FileState getState() {
        final Path path = TreeKey.resolve(treeKey);
        if (!Files.isDirectory(path)) {
            return FileState.FILE;
        }
        return Files.exists(path.resolve(".git")) ? FileState.GITLINK : FileState.DIRECTORY;
    }

    @NotNull
    @Override
    public Repository getRepository() {
        final ObjectReader reader = treeKey.getReader();
        return reader instanceof ConversationRef repository ? repository.getConfigFile()
                                                            : Repository.openAt(reader.getPath(), FileSystemAccess.create(null, null));
    }
}
