package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** The files of one ref (a work tree), as a files tab shows them for the ref it is set to. */
final class RefFileSet {
    @NotNull
    private final Object refId;
    @NotNull
    private final Set files;

    RefFileSet(@NotNull Object refId, @NotNull Set files) {
        this.refId = refId;
        this.files = files;
    }

    @NotNull
    Object getRefId() {
        return refId;
    }

    @NotNull
    Set getFiles() {
        return files;
    }
}
