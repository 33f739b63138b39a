/*
 * Computes and opens the on-disk layout of agent conversation storage, all under a
 * "norterex/agent" directory inside a given config or repository root. Conversation ids are parsed
 * as UUIDs and written back through UuidCodec to name each conversation's directory, with
 * "_deleting-" and "_prompts-" prefixed variants beside it. The resolve methods only compute Path
 * values, while the open methods wrap the same locations in AgentFileSystem objects through
 * openAgentStore and subRoot. Worktree helpers add an "agent-home" subdirectory or a "worktree"
 * directory below a conversation's directory.
 */
package norterex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AgentPaths
{
	/**
	 * Fixed location of all agent storage relative to a root; findAgentRoot searches for these
	 * same two names when going the other way.
	 */
	private static final RelativePath agentRoot = RelativePath.of( "norterex/agent" );

	/**
	 * Subdirectory that openWorktreeStore opens inside a conversation's store.
	 */
	private static final RelativePath agentHomeDir = RelativePath.of( "agent-home" );

	@NotNull
	public static Path resolveAgentRoot( @NotNull Path config )
	{
		if( config == null ) {
			$$$reportNull$$$0( 0 );
		}

		Path result = RelativePath.resolveIn( config, agentRoot );

		if( result == null ) {
			$$$reportNull$$$0( 1 );
		}
		return result;
	}

	@NotNull
	public static AgentFileSystem openAgentStore( @NotNull Path config ) throws IOException
	{
		if( config == null ) {
			$$$reportNull$$$0( 2 );
		}

		AgentFileSystem result = AgentFileSystem.open( config, agentRoot );

		if( result == null ) {
			$$$reportNull$$$0( 3 );
		}
		return result;
	}

	@NotNull
	public static AgentFileSystem openAgentStoreFor( @NotNull Path relative ) throws IOException
	{
		if( relative == null ) {
			$$$reportNull$$$0( 4 );
		}

		// The path is made absolute and normalized first, so findAgentRoot walks real parent names
		// and "." or ".." segments cannot hide or imitate the norterex/agent pair.
		Path normalized = relative.toAbsolutePath().normalize();
		Path root = findAgentRoot( normalized );
		if( root == null ) {
			throw new IOException( "Agent filesystem root is outside Agent storage: " + relative );
		}
		// The subpath is measured from the found root, so it still contains "norterex/agent". For
		// /home/u/cfg/norterex/agent/abc the root is /home/u/cfg and the subpath is
		// "norterex/agent/abc". Separators become '/' to match the slash form used for agentRoot.
		RelativePath subPath = RelativePath.of( root.relativize( normalized ).toString().replace( File.separatorChar, '/' ) );
		AgentFileSystem result = AgentFileSystem.open( root, subPath );

		if( result == null ) {
			$$$reportNull$$$0( 5 );
		}
		return result;
	}

	/**
	 * The three open...Store methods share one pattern: open the store at parent's agent root,
	 * then narrow it with subRoot to the plain, "_deleting-" or "_prompts-" directory name for the
	 * id.
	 */
	@NotNull
	public static AgentFileSystem openSubStore( @NotNull Path parent, @NotNull String id ) throws IOException
	{
		if( parent == null ) {
			$$$reportNull$$$0( 6 );
		}
		if( id == null ) {
			$$$reportNull$$$0( 7 );
		}

		AgentFileSystem result = openAgentStore( parent ).subRoot( agentSubPath( id ) );

		if( result == null ) {
			$$$reportNull$$$0( 8 );
		}
		return result;
	}

	@NotNull
	public static AgentFileSystem openHomeStore( @NotNull Path parent, @NotNull String id ) throws IOException
	{
		if( parent == null ) {
			$$$reportNull$$$0( 9 );
		}
		if( id == null ) {
			$$$reportNull$$$0( 10 );
		}

		AgentFileSystem result = openAgentStore( parent ).subRoot( deletingDirName( id ) );

		if( result == null ) {
			$$$reportNull$$$0( 11 );
		}
		return result;
	}

	@NotNull
	public static AgentFileSystem openPromptStore( @NotNull Path parent, @NotNull String id ) throws IOException
	{
		if( parent == null ) {
			$$$reportNull$$$0( 12 );
		}
		if( id == null ) {
			$$$reportNull$$$0( 13 );
		}

		AgentFileSystem result = openAgentStore( parent ).subRoot( promptsDirName( id ) );

		if( result == null ) {
			$$$reportNull$$$0( 14 );
		}
		return result;
	}

	/**
	 * Computes the same location that openSubStore opens, without opening anything and without
	 * throwing IOException.
	 */
	@NotNull
	public static Path resolveSubPath( @NotNull Path parent, @NotNull String id )
	{
		if( parent == null ) {
			$$$reportNull$$$0( 15 );
		}
		if( id == null ) {
			$$$reportNull$$$0( 16 );
		}

		Path result = RelativePath.resolveIn( resolveAgentRoot( parent ), agentSubPath( id ) );

		if( result == null ) {
			$$$reportNull$$$0( 17 );
		}
		return result;
	}

	@NotNull
	public static Path resolveHomePath( @NotNull Path parent, @NotNull String id )
	{
		if( parent == null ) {
			$$$reportNull$$$0( 18 );
		}
		if( id == null ) {
			$$$reportNull$$$0( 19 );
		}

		Path result = RelativePath.resolveIn( resolveAgentRoot( parent ), deletingDirName( id ) );

		if( result == null ) {
			$$$reportNull$$$0( 20 );
		}
		return result;
	}

	@NotNull
	public static RelativePath agentSubPath( @NotNull String id )
	{
		if( id == null ) {
			$$$reportNull$$$0( 21 );
		}

		// The directory name is UuidCodec's rendering of the parsed UUID rather than the id text
		// as given.
		RelativePath result = RelativePath.of( encodeName( id ) );

		if( result == null ) {
			$$$reportNull$$$0( 22 );
		}
		return result;
	}

	@NotNull
	public static RelativePath deletingDirName( @NotNull String id )
	{
		if( id == null ) {
			$$$reportNull$$$0( 23 );
		}

		RelativePath result = RelativePath.of( deletingName( id ) );

		if( result == null ) {
			$$$reportNull$$$0( 24 );
		}
		return result;
	}

	public static boolean isDeletingPath( @NotNull Path path )
	{
		if( path == null ) {
			$$$reportNull$$$0( 25 );
		}

		// A filesystem root has no file name, so it is reported as not deleting instead of
		// failing.
		Path fileName = path.getFileName();
		return (fileName != null) && fileName.toString().startsWith( "_deleting-" );
	}

	@NotNull
	public static String deletingConversationId( @NotNull Path deletingDir )
	{
		if( deletingDir == null ) {
			$$$reportNull$$$0( 26 );
		}

		if( !isDeletingPath( deletingDir ) ) {
			throw new IllegalArgumentException( "Invalid deleting Agent conversation path: " + deletingDir );
		}
		// The 10-character "_deleting-" prefix is dropped, so "_deleting-<uuid>" leaves "<uuid>".
		// That text is parsed and rendered again, which inverts deletingName.
		String encoded = deletingDir.getFileName().toString().substring( "_deleting-".length() );
		String result = UuidCodec.uuidToString( UuidCodec.parseUuid( encoded ) );

		if( result == null ) {
			$$$reportNull$$$0( 27 );
		}
		return result;
	}

	@Nullable
	public static Path resolveOptionalSubPath( @Nullable Path parent, @NotNull String id )
	{
		if( id == null ) {
			$$$reportNull$$$0( 28 );
		}

		// A missing parent yields null here instead of failing the null check in resolveSubPath.
		return (parent != null) ? resolveSubPath( parent, id ) : null;
	}

	@NotNull
	public static RelativePath promptsDirName( @NotNull String id )
	{
		if( id == null ) {
			$$$reportNull$$$0( 31 );
		}

		// Unlike agentSubPath and deletingDirName, this appends the id as given, without parsing
		// it as a UUID.
		RelativePath result = RelativePath.of( "_prompts-" + id );

		if( result == null ) {
			$$$reportNull$$$0( 32 );
		}
		return result;
	}

	public static boolean isPromptOrPendingPath( @NotNull Path path )
	{
		if( path == null ) {
			$$$reportNull$$$0( 33 );
		}

		Path fileName = path.getFileName();
		if( fileName == null ) {
			return false;
		}

		// Only the last name element is tested, against either prefix; parent directories are not
		// looked at.
		return fileName.toString().startsWith( "_prompts-" ) || fileName.toString().startsWith( "_pending-" );
	}

	@NotNull
	public static Path resolveWorktreePath( @NotNull Path stableRepository, @Nullable Path cachedRepository, @NotNull String impl, boolean cache ) throws IOException
	{
		if( stableRepository == null ) {
			$$$reportNull$$$0( 36 );
		}
		if( impl == null ) {
			$$$reportNull$$$0( 37 );
		}

		// Without caching, the stable repository itself serves as the worktree. With caching, the
		// worktree is <cached>/norterex/agent/<uuid>/worktree, and a null cached repository raises
		// IOException.
		if( !cache ) {
			if( stableRepository == null ) {
				$$$reportNull$$$0( 38 );
			}
			return stableRepository;
		}

		if( cachedRepository == null ) {
			throw new IOException( "Agent managed worktree requires a repository common root." );
		}
		return worktreeDir( cachedRepository, impl );
	}

	@NotNull
	public static Path ensureWorktree( @NotNull Path path, @NotNull String preference ) throws IOException
	{
		if( path == null ) {
			$$$reportNull$$$0( 39 );
		}
		if( preference == null ) {
			$$$reportNull$$$0( 40 );
		}

		Path result = openWorktreeStore( path, preference ).getRoot();

		if( result == null ) {
			$$$reportNull$$$0( 41 );
		}
		return result;
	}

	@NotNull
	public static AgentFileSystem openWorktreeStore( @NotNull Path path, @NotNull String preference ) throws IOException
	{
		if( path == null ) {
			$$$reportNull$$$0( 42 );
		}
		if( preference == null ) {
			$$$reportNull$$$0( 43 );
		}

		// Narrows the conversation store named by preference to its "agent-home" subdirectory and
		// calls ensureRoot on it before returning.
		AgentFileSystem result = openSubStore( path, preference ).subRoot( agentHomeDir );
		result.ensureRoot();

		if( result == null ) {
			$$$reportNull$$$0( 44 );
		}
		return result;
	}

	@NotNull
	private static Path worktreeDir( @NotNull Path cachedRepository, @NotNull String id )
	{
		if( cachedRepository == null ) {
			$$$reportNull$$$0( 49 );
		}
		if( id == null ) {
			$$$reportNull$$$0( 50 );
		}

		Path result = resolveSubPath( cachedRepository, id ).resolve( "worktree" );

		if( result == null ) {
			$$$reportNull$$$0( 51 );
		}
		return result;
	}

	@NotNull
	private static String encodeName( @NotNull String id )
	{
		if( id == null ) {
			$$$reportNull$$$0( 52 );
		}

		String result = UuidCodec.uuidToString( parseUuid( id ) );

		if( result == null ) {
			$$$reportNull$$$0( 53 );
		}
		return result;
	}

	@NotNull
	private static String deletingName( @NotNull String id )
	{
		if( id == null ) {
			$$$reportNull$$$0( 54 );
		}

		// The deleting name reuses the encoded UUID, which lets deletingConversationId recover the
		// id by stripping the prefix.
		String result = "_deleting-" + encodeName( id );

		if( result == null ) {
			$$$reportNull$$$0( 55 );
		}
		return result;
	}

	/**
	 * Walks up from the given path and returns the directory that contains "norterex/agent", if any.
	 */
	@Nullable
	private static Path findAgentRoot( @NotNull Path relative )
	{
		if( relative == null ) {
			$$$reportNull$$$0( 56 );
		}

		// The walk starts at the deepest element and moves up, so the innermost "agent" whose
		// parent is named "norterex" wins; /a/norterex/agent/x yields /a.
		for( Path cursor = relative; cursor != null; cursor = cursor.getParent() ) {
			Path name = cursor.getFileName();
			Path parent = cursor.getParent();
			Path parentName = (parent != null) ? parent.getFileName() : null;
			if( (name != null) && name.toString().equals( "agent" ) && (parentName != null) && parentName.toString().equals( "norterex" ) ) {
				// The result can be null only when "norterex" is the first element of a relative
				// path. openAgentStoreFor always passes an absolute path.
				return parent.getParent();
			}
		}

		return null;
	}

	@NotNull
	private static UUID parseUuid( @NotNull String id )
	{
		if( id == null ) {
			$$$reportNull$$$0( 57 );
		}

		UUID result = UuidCodec.parseUuid( id );

		if( result == null ) {
			$$$reportNull$$$0( 58 );
		}
		return result;
	}

	@NotNull
	public static Path conversationPath( @NotNull Path commonRoot, @NotNull String id )
	{
		// conversationPath and deletingConversationPath are aliases with no checks of their own;
		// null arguments are caught in resolveSubPath and resolveHomePath.
		return resolveSubPath( commonRoot, id );
	}

	@NotNull
	public static Path deletingConversationPath( @NotNull Path commonRoot, @NotNull String id )
	{
		return resolveHomePath( commonRoot, id );
	}

	@NotNull
	public static SandboxPath resolveConversationStorage( @NotNull Path commonRoot, @NotNull String id ) throws IOException
	{
		// Pairs the whole agent store with the conversation's relative directory instead of
		// narrowing the store with subRoot.
		return new SandboxPath( openAgentStore( commonRoot ), agentSubPath( id ) );
	}

	private static void $$$reportNull$$$0( int argIndex )
	{
		Object[] argStrings = new Object[switch( argIndex ) {
			default -> 1;
			case 1, 3, 5, 8, 11, 14, 17, 20, 22, 24, 27, 32, 38, 41, 44, 46, 48, 51, 53, 55, 58 -> 0;
		} ];

		switch( argIndex ) {
			case 1, 3, 5, 8, 11, 14, 17, 20, 22, 24, 27, 32, 38, 41, 44, 46, 48, 51, 53, 55, 58 -> { }
			case 7, 10, 13, 16, 19, 28, 29, 30, 34, 35, 40, 43, 50 -> argStrings[0] = "1";
			case 37 -> argStrings[0] = "2";
			default -> argStrings[0] = "0";
		}

		String msg = String.format(
			switch( argIndex ) {
				default -> "Argument %s for @NotNull parameter must not be null";
				case 1, 3, 5, 8, 11, 14, 17, 20, 22, 24, 27, 32, 38, 41, 44, 46, 48, 51, 53, 55, 58 -> "@NotNull method must not return null";
			}, argStrings );

		throw switch( argIndex ) {
			default -> new IllegalArgumentException( msg );
			case 1, 3, 5, 8, 11, 14, 17, 20, 22, 24, 27, 32, 38, 41, 44, 46, 48, 51, 53, 55, 58 -> new IllegalStateException( msg );
		};
	}
}
