package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public interface PathFilter
{
    PathFilter ACCEPT_ALL = new AcceptAllPathFilter();

    boolean accepts( @NotNull final Path path );

    void onVisit( @NotNull final Path path );

    static PathFilter of( @NotNull WorktreeManager project )
    {
        return new ProjectPathFilter( project );
    }

    /** Accepts the paths (relative to the work tree) the specs match. */
    static PathFilter of( @NotNull java.util.Set<PathSpec> specs )
    {
        return new PathFilter()
        {
            @Override
            public boolean accepts( @NotNull Path path )
            {
                final RelativePath relative = RelativePath.of( path.toString().replace( '\\', '/' ) );
                return specs.stream().anyMatch( spec -> spec.matches( relative ) );
            }

            @Override
            public void onVisit( @NotNull Path path )
            {
                // the specs keep no state
            }
        };
    }

    /** Whether one of the paths is among the given '/'-separated paths. */
    static boolean matchesAny( @NotNull Iterable<RelativePath> paths, @NotNull java.util.Set<String> patterns )
    {
        for ( RelativePath path : paths ) {
            if ( patterns.contains( path.getPath() ) ) {
                return true;
            }
        }
        return false;
    }
}
