/*
 * Builds a one-line text description for each file row of the table: the status's display name,
 * whether the entry is a submodule or a file, and where it is. For a copied or renamed file, the
 * location it came from follows in parentheses.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class FileRowDescriber extends TableRowDescriber<CommitFile> {
    FileRowDescriber(CommitFilesPanel panel, String name, TableView comp) {
        super(name, comp);
    }

    @Override
    @NotNull
    protected String describe(@NotNull CommitFile file) {
        StringBuilder sb = new StringBuilder();

        sb.append(file.getStatus().getDisplayName())
            .append(" ")
            .append(file.getKind() == FileType.SUBMODULE ? "submodule" : "file")
            .append(" ");

        appendLocation(file.getDisplayPath(), sb);

        FileOrigin fileMove = file.getOrigin();
        if (fileMove != null) {
            sb.append("(");
            sb.append(fileMove.isCopy() ? "copied" : "renamed")
                .append(" from ");
            appendLocation(fileMove.getPath(), sb);
            sb.append(")");
        }

        return sb.toString();
    }

    /**
     * For a file whose parent is the root, only the name is written, with no directory part.
     */
    private void appendLocation(RelativePath path, StringBuilder sb) {
        sb.append(path.getName());

        RelativePath dir = path.getParent();
        if (!dir.isRoot()) {
            sb.append(" in directory ");
            sb.append(dir.getPath());
        }
    }
}
