/*
 * Builds Codex web links from an environment name that is read from the repository settings
 * section norterex-codex-agent.
 */
package norterex;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CodexLinks
{
    @NotNull
    private final String environment;

    @Nullable
    public static CodexLinks fromSettings( @NotNull final Repository repository )
    {
        String environment = repository.getString( "norterex-codex-agent", null, "environment" );
        // A missing setting yields null instead of an instance, so every CodexLinks carries an
        // environment.
        if( environment == null )
        {
            return null;
        }

        return new CodexLinks( environment );
    }

    private CodexLinks( @NotNull final String environment )
    {
        this.environment = environment;
    }

    public URI buildUri( @NotNull final BranchRef2 branchRef )
    {
        // Both values are URL-encoded as UTF-8, so a branch named feature/x is sent as
        // feature%2Fx. The prompt parameter is always left empty.
        return URI.create( "https://chatgpt.com/codex?environment=" + URLEncoder.encode( environment, StandardCharsets.UTF_8 ) + "&branch=" + URLEncoder.encode( branchRef.getName(), StandardCharsets.UTF_8 ) + "&prompt=" );
    }
}
