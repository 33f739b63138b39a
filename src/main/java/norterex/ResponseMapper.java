/*
 * Reads a repository object from a response. The response is converted by ResponseConverter and
 * passed, with the client and options.settings, to Repository6.readObjectNonNull.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

class ResponseMapper
implements ResponseMapping
{
	final Repository6 client;

	final RepositoryOptions options;

	final LazyRef errorReporter;

	ResponseMapper( Repository6 client, RepositoryOptions options, LazyRef errorReporter )
	{
		this.client = client;
		this.options = options;
		this.errorReporter = errorReporter;
	}

	@Override
	public Object mapResponse( @NotNull Response response ) throws IOException
	{
		if( response == null ) {
			$$$reportNull$$$0( 0 );
		}

		try {
			return Repository6.readObjectNonNull( client, options.settings, ResponseConverter.convert( response ) );
		}
		catch( RepositoryException x ) {
			// The failure is recorded in errorReporter, then wrapped in an IOException, because
			// mapResponse may throw only IOException.
			errorReporter.set( x );
			throw new IOException( x );
		}
	}

	private static void $$$reportNull$$$0( int arg )
	{
		String message = String.format( "Argument %s for @NotNull parameter must not be null", "0" );
		throw new IllegalArgumentException( message );
	}
}
