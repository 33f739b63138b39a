package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A task of an action that runs on a repository's git environment ({@link ActionEvent.Runner#submit(EnvironmentTask, TaskLabel)}):
 * the program's {@link RepositoryTask} under the name the pull-request tasks use.
 */
abstract class EnvironmentTask extends RepositoryTask {
    protected EnvironmentTask(@NotNull ObjectReader repository) {
        super(repository);
    }
}
