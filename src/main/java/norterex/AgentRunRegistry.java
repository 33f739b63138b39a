/*
 * Holds a fixed set of agent backends and routes each per-agent call to the matching AgentEntry.
 * createDefault registers the Codex and Claude agents, plus the dummy agent when
 * DummyAiAgent.debugEnabled is set, and the constructor indexes them by a trimmed, lower-cased id.
 * Per-agent methods look the agent up with getEntry and forward to one part of the entry: display
 * and session starts to getSessions, configuration and listings to getManager, storage to
 * getStore, and map to getRegistry. The static key and label fields pair each agent type with an
 * action key and a label for ActionRegistry or LabelRegistry.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AgentRunRegistry
implements AgentDetectorHost
{
	/**
	 * One action key per agent type, returned by keyFor and registered together with the labels
	 * below.
	 */
	private static final Event2 codexKey = Event2.of("ai.agentRunCodex");

	private static final Event2 claudeKey = Event2.of("ai.agentRunClaude");

	private static final Event2 dummyKey = Event2.of("ai.agentRunDummy");

	/**
	 * Static final, so each label is formatted once when the class is initialized.
	 */
	private static final String codexLabel = DisplayHelper.format("Run Codex");

	private static final String claudeLabel = DisplayHelper.format("Run Claude");

	private static final String dummyLabel = DisplayHelper.format("Run Dummy");

	/**
	 * Agents in registration order, unmodifiable after construction. getAll returns this list
	 * itself.
	 */
	@NotNull
	private final List backends;

	/**
	 * Maps normalized id to entry. It is stored through Map.copyOf, so the insertion order of the
	 * LinkedHashMap is not kept, and backends is the ordered view.
	 */
	@NotNull
	private final Map backendsByKey;

	@NotNull
	public static AgentRunRegistry createDefault()
	{
		List backends = new ArrayList();
		backends.add( AgentEntry.of( CodexAgent.INSTANCE ) );
		backends.add( AgentEntry.of( ClaudeAgent.INSTANCE ) );
		// The dummy backend exists only in debug mode, so otherwise findById returns null for it
		// and getEntry fails its check.
		if( DummyAiAgent.debugEnabled ) {
			backends.add( AgentEntry.of( DummyAiAgent.instance ) );
		}
		return new AgentRunRegistry( backends );
	}

	public static void registerOptionalLabels( @NotNull ActionRegistry registry )
	{
		if( registry == null ) {
			$$$reportNull$$$0( 0 );
		}

		registry.register( codexKey, codexLabel );
		registry.register( claudeKey, claudeLabel );
		// Follows debugEnabled like createDefault, whereas registerLabels always adds all three
		// labels.
		if( DummyAiAgent.debugEnabled ) {
			registry.register( dummyKey, dummyLabel );
		}
	}

	public static void registerLabels( @NotNull LabelRegistry registry )
	{
		if( registry == null ) {
			$$$reportNull$$$0( 1 );
		}

		registry.add( codexKey, codexLabel );
		registry.add( claudeKey, claudeLabel );
		registry.add( dummyKey, dummyLabel );
	}

	@NotNull
	public static Event2 keyFor( @NotNull Identified agent )
	{
		if( agent == null ) {
			$$$reportNull$$$0( 2 );
		}

		// Picks the key by the agent's runtime class; any other Identified type throws
		// BootstrapException.
		return switch( agent ) {
			case CodexAgent ignored -> codexKey;
			case ClaudeAgent ignored -> claudeKey;
			case DummyAiAgent ignored -> dummyKey;
			default -> throw new BootstrapException();
		};
	}

	private AgentRunRegistry( @NotNull List backends )
	{
		if( backends == null ) {
			$$$reportNull$$$0( 4 );
		}

		List backendValues = new ArrayList( backends.size() );
		Map backendsByKey = new LinkedHashMap();

		// Ids "Codex" and " codex " both normalize to "codex", so registering both fails the
		// duplicate check; a blank id fails the first check.
		for( AgentEntry entry : (List<AgentEntry>) backends ) {
			Identified agent = entry.getAgent();
			String key = normalizeKey( agent.getId() );
			Check.that( !key.isBlank() );
			Check.that( !backendsByKey.containsKey( key ) );
			backendValues.add( agent );
			backendsByKey.put( key, entry );
		}

		// Both copies are unmodifiable and reject null elements, so the registry cannot change
		// once built.
		this.backends = List.copyOf( backendValues );
		this.backendsByKey = Map.copyOf( backendsByKey );
	}

	@Override
	@NotNull
	public List getAll()
	{
		List result = this.backends;

		if( result == null ) {
			$$$reportNull$$$0( 5 );
		}
		return result;
	}

	@Override
	@Nullable
	public Identified findById( @Nullable String id )
	{
		// Null or blank ids return null here instead of reaching normalizeKey.
		if( (id == null) || id.isBlank() ) {
			return null;
		}
		// Uses the same normalization as registration, so case and surrounding whitespace in the
		// lookup id are ignored.
		AgentEntry backend = (AgentEntry) backendsByKey.get( normalizeKey( id ) );
		return (backend != null) ? backend.getAgent() : null;
	}

	@Override
	@NotNull
	public String getDisplayName( @NotNull Identified agent )
	{
		if( agent == null ) {
			$$$reportNull$$$0( 6 );
		}

		// The display name and the description come from the entry's session part, not from the
		// agent object.
		String result = getEntry( agent ).getSessions().getDisplayName( agent );

		if( result == null ) {
			$$$reportNull$$$0( 7 );
		}
		return result;
	}

	@Override
	@NotNull
	public String getDescription( @NotNull Identified agent )
	{
		if( agent == null ) {
			$$$reportNull$$$0( 8 );
		}

		String result = getEntry( agent ).getSessions().getDescription( agent );

		if( result == null ) {
			$$$reportNull$$$0( 9 );
		}
		return result;
	}

	@Override
	public void register( @NotNull Identified agent, @NotNull AgentConfig2 session )
	{
		if( agent == null ) {
			$$$reportNull$$$0( 10 );
		}
		if( session == null ) {
			$$$reportNull$$$0( 11 );
		}

		// This call and the ones down to setFlags, apart from the two session starts, forward to
		// the entry's manager part.
		getEntry( agent ).getManager().register( agent, session );
	}

	@Override
	@NotNull
	public AgentConfig2 createSession( @NotNull Identified agent, @NotNull AgentEnvironment environment, @NotNull Path storeRoot )
	{
		if( agent == null ) {
			$$$reportNull$$$0( 12 );
		}
		if( environment == null ) {
			$$$reportNull$$$0( 13 );
		}
		if( storeRoot == null ) {
			$$$reportNull$$$0( 14 );
		}

		AgentConfig2 result = getEntry( agent ).getManager().createSession( agent, environment, storeRoot );

		if( result == null ) {
			$$$reportNull$$$0( 15 );
		}
		return result;
	}

	@Override
	@NotNull
	public AgentEnvironment loadConfig( @NotNull Identified agent, @NotNull AgentEnvironment config )
	{
		if( agent == null ) {
			$$$reportNull$$$0( 16 );
		}
		if( config == null ) {
			$$$reportNull$$$0( 17 );
		}

		AgentEnvironment result = getEntry( agent ).getManager().loadConfig( agent, config );

		if( result == null ) {
			$$$reportNull$$$0( 18 );
		}
		return result;
	}

	@Override
	@NotNull
	public Path resolvePath( @NotNull Identified agent, @NotNull Path destinationRoot )
	{
		if( agent == null ) {
			$$$reportNull$$$0( 19 );
		}
		if( destinationRoot == null ) {
			$$$reportNull$$$0( 20 );
		}

		Path result = getEntry( agent ).getManager().resolvePath( agent, destinationRoot );

		if( result == null ) {
			$$$reportNull$$$0( 21 );
		}
		return result;
	}

	@Override
	@NotNull
	public List getFiles( @NotNull Identified agent )
	{
		if( agent == null ) {
			$$$reportNull$$$0( 22 );
		}

		List result = getEntry( agent ).getManager().getFiles( agent );

		if( result == null ) {
			$$$reportNull$$$0( 23 );
		}
		return result;
	}

	@Override
	@NotNull
	public SpeechInputHandler startSession( @NotNull Identified agent,
		@NotNull AgentConfig2 session, @NotNull Executor backgroundExecutor, @NotNull ErrorReporter errorReporter )
	{
		if( agent == null ) {
			$$$reportNull$$$0( 24 );
		}
		if( session == null ) {
			$$$reportNull$$$0( 25 );
		}
		if( backgroundExecutor == null ) {
			$$$reportNull$$$0( 26 );
		}
		if( errorReporter == null ) {
			$$$reportNull$$$0( 27 );
		}

		// Both session-start calls forward to the entry's session part, not to its manager.
		SpeechInputHandler result =
			getEntry( agent ).getSessions().startSession( agent, session, backgroundExecutor, errorReporter );

		if( result == null ) {
			$$$reportNull$$$0( 28 );
		}
		return result;
	}

	@Override
	@NotNull
	public AgentDeletePanel startSessionAsync( @NotNull Identified agent,
		@NotNull AgentConfig2 session, @NotNull Runnable onFinished )
	{
		if( agent == null ) {
			$$$reportNull$$$0( 29 );
		}
		if( session == null ) {
			$$$reportNull$$$0( 30 );
		}
		if( onFinished == null ) {
			$$$reportNull$$$0( 31 );
		}

		AgentDeletePanel result =
			getEntry( agent ).getSessions().startSessionAsync( agent, session, onFinished );

		if( result == null ) {
			$$$reportNull$$$0( 32 );
		}
		return result;
	}

	@Override
	@NotNull
	public List getAgents( @NotNull Identified agent )
	{
		if( agent == null ) {
			$$$reportNull$$$0( 33 );
		}

		List result = getEntry( agent ).getManager().getAgents( agent );

		if( result == null ) {
			$$$reportNull$$$0( 34 );
		}
		return result;
	}

	@Override
	@NotNull
	public List getSessions( @NotNull Identified agent )
	{
		if( agent == null ) {
			$$$reportNull$$$0( 35 );
		}

		List result = getEntry( agent ).getManager().getSessions( agent );

		if( result == null ) {
			$$$reportNull$$$0( 36 );
		}
		return result;
	}

	@Override
	@NotNull
	public List getHistory( @NotNull Identified agent )
	{
		if( agent == null ) {
			$$$reportNull$$$0( 37 );
		}

		List result = getEntry( agent ).getManager().getHistory( agent );

		if( result == null ) {
			$$$reportNull$$$0( 38 );
		}
		return result;
	}

	@Override
	@Nullable
	public String getValue( @NotNull Identified agent, @Nullable String state )
	{
		if( agent == null ) {
			$$$reportNull$$$0( 39 );
		}

		// getValue and normalize2 may return null, which passes straight through from the manager
		// without a check.
		return getEntry( agent ).getManager().getValue( agent, state );
	}

	@Override
	@Nullable
	public String normalize2( @NotNull Identified agent, @Nullable String userSelection )
	{
		if( agent == null ) {
			$$$reportNull$$$0( 40 );
		}

		return getEntry( agent ).getManager().normalize2( agent, userSelection );
	}

	@Override
	public void setFlags( @NotNull Identified agent, @NotNull Set messages )
	{
		if( agent == null ) {
			$$$reportNull$$$0( 41 );
		}
		if( messages == null ) {
			$$$reportNull$$$0( 42 );
		}

		getEntry( agent ).getManager().setFlags( agent, messages );
	}

	@Override
	public boolean isReady( @NotNull Identified agent )
	{
		if( agent == null ) {
			$$$reportNull$$$0( 43 );
		}

		// isReady, getStoragePath, loadMetadata and parseEntries forward to the entry's store
		// part.
		return getEntry( agent ).getStore().isReady( agent );
	}

	@Override
	@Nullable
	public Path getStoragePath( @NotNull Identified agent ) throws IOException
	{
		if( agent == null ) {
			$$$reportNull$$$0( 44 );
		}

		return getEntry( agent ).getStore().getStoragePath( agent );
	}

	@Override
	@NotNull
	public Map loadMetadata( @NotNull Identified agent, @NotNull AgentOptions options ) throws IOException
	{
		if( agent == null ) {
			$$$reportNull$$$0( 45 );
		}
		if( options == null ) {
			$$$reportNull$$$0( 46 );
		}

		Map result = getEntry( agent ).getStore().loadMetadata( agent, options );

		if( result == null ) {
			$$$reportNull$$$0( 47 );
		}
		return result;
	}

	@Override
	@NotNull
	public AgentRegistry map( @NotNull Identified agent )
	{
		if( agent == null ) {
			$$$reportNull$$$0( 48 );
		}

		AgentRegistry result = getEntry( agent ).getRegistry();

		if( result == null ) {
			$$$reportNull$$$0( 49 );
		}
		return result;
	}

	@Override
	@NotNull
	public ToolProvider parseEntries( @NotNull Identified agent,
		@NotNull AgentRequest request, @NotNull AgentConnector connector ) throws IOException, ParseException
	{
		if( agent == null ) {
			$$$reportNull$$$0( 50 );
		}
		if( request == null ) {
			$$$reportNull$$$0( 51 );
		}
		if( connector == null ) {
			$$$reportNull$$$0( 52 );
		}

		ToolProvider result = getEntry( agent ).getStore().parseEntries( agent, request, connector );

		if( result == null ) {
			$$$reportNull$$$0( 53 );
		}
		return result;
	}

	@NotNull
	private AgentEntry getEntry( @NotNull Identified agent )
	{
		if( agent == null ) {
			$$$reportNull$$$0( 54 );
		}

		// Lookup is by normalized id. The second check also requires the very instance that was
		// registered, so a different object with the same id fails instead of being treated as a
		// match.
		AgentEntry result = (AgentEntry) backendsByKey.get( normalizeKey( agent.getId() ) );
		Check.that( result != null );
		Check.that( result.getAgent() == agent );

		if( result == null ) {
			$$$reportNull$$$0( 55 );
		}
		return result;
	}

	@NotNull
	private static String normalizeKey( @NotNull String id )
	{
		if( id == null ) {
			$$$reportNull$$$0( 56 );
		}

		// Locale.ROOT keeps lower-casing independent of the default locale, so an "I" in an id
		// always becomes "i".
		String result = id.trim().toLowerCase( Locale.ROOT );

		if( result == null ) {
			$$$reportNull$$$0( 57 );
		}
		return result;
	}

	private static void $$$reportNull$$$0( int arg )
	{
		Object[] args = new Object[switch( arg ) {
			default -> 1;
			case 3, 5, 7, 9, 15, 18, 21, 23, 28, 32, 34, 36, 38, 47, 49, 53, 55, 57
			-> 0;
		} ];
		switch( arg ) {
			case 3, 5, 7, 9, 15, 18, 21, 23, 28, 32, 34, 36, 38, 47, 49, 53, 55, 57 -> { }
			case 11, 13, 17, 20, 25, 30, 42, 46, 51 -> args[0] = "1";
			case 14, 26, 31, 52 -> args[0] = "2";
			case 27 -> args[0] = "3";
			default -> args[0] = "0";
		}
		final String message = String.format( switch( arg ) {
			default -> "Argument %s for @NotNull parameter must not be null";
			case 3, 5, 7, 9, 15, 18, 21, 23, 28, 32, 34, 36, 38, 47, 49, 53, 55, 57
			-> "@NotNull method must not return null";
		}, args );

		throw switch( arg ) {
			default -> new IllegalArgumentException( message );
			case 3, 5, 7, 9, 15, 18, 21, 23, 28, 32, 34, 36, 38, 47, 49, 53, 55, 57
			-> new IllegalStateException( message );
		};
	}
}
