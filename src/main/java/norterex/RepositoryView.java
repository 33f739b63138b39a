package norterex;

import org.jetbrains.annotations.Nullable;

/** The repository a details pane shows, as its link actions read it: null while none is opened. */
@FunctionalInterface
public interface RepositoryView {
    @Nullable
    ObjectReader getRoot();
}
