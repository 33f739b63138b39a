package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The steps a Git-Flow operation has done so far, told with its error when a later step fails. */
public final class CommandLog {
    private final List<String> steps = new ArrayList<>();

    void add(@NotNull String step) {
        steps.add(step);
    }

    @NotNull
    RepositoryException wrap(@NotNull RepositoryException ex) {
        if (steps.isEmpty()) {
            return ex;
        }
        String done = "Done before: " + String.join("; ", steps) + ".";
        String details = ex.getUserDetails();
        return new RepositoryException(ex, ex.getMessage(), details != null && !details.isEmpty() ? details + "\n" + done : done);
    }
}
