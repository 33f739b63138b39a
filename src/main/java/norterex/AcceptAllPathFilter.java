/*
 * A path filter that accepts every path and does nothing when a path is visited.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

class AcceptAllPathFilter implements PathFilter
{
    @Override
    public boolean accepts( @NotNull Path path )
    {
        return true;
    }

    @Override
    public void onVisit( @NotNull Path path )
    {
    }
}
