/*
 * Filters paths through the work tree manager. A path is accepted only when the manager reports it
 * as ignored, and visiting a path deletes it.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

class ProjectPathFilter implements PathFilter
{
    final WorktreeManager project;

    ProjectPathFilter( WorktreeManager project )
    {
        this.project = project;
    }

    @Override
    public boolean accepts( @NotNull final Path path )
    {
        // Any result other than Boolean.TRUE, including null, counts as not accepted.
        return Boolean.TRUE.equals( Cleanup.runSafely( () -> project.isIgnored( path ) ) );
    }

    @Override
    public void onVisit( @NotNull final Path path )
    {
        project.delete( path );
    }
}
