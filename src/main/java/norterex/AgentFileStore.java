/*
 * Defines per-agent storage access where an implementer must supply only loadMetadata and may
 * override the rest. The defaults report no storage path (null) and not ready (false), and render
 * a storage root with its own toString. The default parseEntries builds a ParsedToolProvider from
 * what AgentLauncher2.prepareFromSpec returns for this store and the request, together with the
 * given connector.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AgentFileStore
{
	@NotNull
	Map loadMetadata( @NotNull Identified agent, @NotNull AgentOptions options ) throws IOException;

	@Nullable
	default Path getStoragePath( @NotNull Identified agent ) throws IOException
	{
		// A null argument here and in the other methods throws IllegalArgumentException before the
		// default result is returned.
		if( agent == null ) {
			$$$reportNull$$$0( 0 );
		}

		return null;
	}

	default boolean isReady( @NotNull Identified agent )
	{
		if( agent == null ) {
			$$$reportNull$$$0( 1 );
		}

		return false;
	}

	@NotNull
	default String describePath( @NotNull Path storageRoot )
	{
		if( storageRoot == null ) {
			$$$reportNull$$$0( 2 );
		}

		String result = storageRoot.toString();

		if( result == null ) {
			$$$reportNull$$$0( 3 );
		}
		return result;
	}

	@NotNull
	default ToolProvider parseEntries( @NotNull Identified agent, @NotNull AgentRequest processing, @NotNull AgentConnector connector )
		throws IOException, ParseException
	{
		if( agent == null ) {
			$$$reportNull$$$0( 4 );
		}
		if( processing == null ) {
			$$$reportNull$$$0( 5 );
		}
		if( connector == null ) {
			$$$reportNull$$$0( 6 );
		}

		return new ParsedToolProvider( AgentLauncher2.prepareFromSpec( this, processing ), connector );
	}

	/**
	 * Turns a check code into an exception. Codes 0, 1, 2 and 4 report argument 0, and codes 5 and
	 * 6 report arguments 1 and 2 of parseEntries, each with IllegalArgumentException. Code 3, a
	 * null toString result, throws IllegalStateException with the return-value message.
	 */
	private static void $$$reportNull$$$0( int argIndex )
	{
		Object[] argStrings = new Object[switch( argIndex ) {
			default -> 1;
			case 3 -> 0;
		} ];

		switch( argIndex ) {
			case 3 -> { }
			case 5 -> argStrings[0] = "1";
			case 6 -> argStrings[0] = "2";
			default -> argStrings[0] = "0";
		}

		String msg = String.format(
			switch( argIndex ) {
				default -> "Argument %s for @NotNull parameter must not be null";
				case 3 -> "@NotNull method must not return null";
			}, argStrings );

		throw switch( argIndex ) {
			default -> new IllegalArgumentException( msg );
			case 3 -> new IllegalStateException( msg );
		};
	}
}
