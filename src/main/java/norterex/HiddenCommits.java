package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** The commits hidden from a log. */
public interface HiddenCommits {
    @NotNull
    Set getIds();
}
