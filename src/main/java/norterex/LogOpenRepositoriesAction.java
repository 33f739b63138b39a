/*
 * Action that updates the repository pool and then logs the currently open repositories under the
 * norterex.repositoryPool logger.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class LogOpenRepositoriesAction extends Action2
{
    private final WorkspaceStore repositoryPool;
    
    public LogOpenRepositoriesAction(@NotNull final WorkspaceStore repositoryPool) {
        this.repositoryPool = repositoryPool;
        this.setText("Log Open Repositories");
    }
    
    /**
     * The cast to RepositoryPool matches isEnabled, which enables this action only for that type.
     */
    @Override
    protected void execute() {
        ((RepositoryPool)this.repositoryPool).update();
        LoggerFactory.getLogger("norterex.repositoryPool").info("Open Repositories:");
        Repository6.dumpOpenRepositories();
    }
    
    @Override
    protected boolean isEnabled() {
        return super.isEnabled() && this.repositoryPool instanceof RepositoryPool;
    }
}
