package norterex;

import org.jetbrains.annotations.Nullable;

/** The common start of the list's ref names (a folder like "feature/"), left out of each row's name. */
public interface CommitSubject {
    @Nullable
    String getPrefix();
}
