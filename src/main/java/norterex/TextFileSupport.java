package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TextFileSupport implements TextCodec
{
	private static final Logger log = LoggerFactory.getLogger( "norterex.text.support" );
	private static final String defaultEncoding = Settings.DEFAULT_ENCODING;

	private final TextCodec delegate;
	private final String name;

	@Nullable
	private ColorScheme lineSeparatorWriter;

	/**
	 * Resolves repository encoding and corresponding attribute encoding.
	 */
	@NotNull
	public static ResolvedItems<String, String> resolveEncoding( @NotNull TreeKey key, @NotNull RepositoryContext context ) {
		final Path file = key.getLocation().toPath();
		final GitConfig config = loadConfig( file, context );

		String attrEncoding = null;
		try {
			final GitAttributes attributes = openAttributes( key, context, config );
			if ( attributes != null ) {
				final AttributeLookup lookup = attributes.getAttribute( key.getPath() );
				if ( lookup.encoding != null ) {
					attrEncoding = lookup.encoding;
				}
			}
		} catch( IOException x ) {
			log.error( x.getMessage() );
		}

		if ( config == null ) {
			return new ResolvedItems<>( defaultEncoding, attrEncoding );
		}
		final String encoding = config.getValue( ConfigKeys.ENCODING );
		if ( encoding == null ) {
			return new ResolvedItems<>( defaultEncoding, attrEncoding );
		}
		return new ResolvedItems<>( encoding, attrEncoding );
	}

	/**
	 * Resolves given encoding and line separators.
	 * Obtains encoding from {@code .gitattributes} (if allowed)
	 * and {@code .git/config}.
	 */
	public static TextFileSupport create( @NotNull TreeKey key, boolean withAttributes, boolean ignoreRepoEncoding, @NotNull RepositoryContext context ) {
		// line separators
		LineSeparators lineSeparators = null;
		try {
			lineSeparators = determineLineSeparators( key, withAttributes, context );
		} catch( IOException x ) {
			log.warn( x.getMessage() );
		}
		if ( lineSeparators == null ) {
			lineSeparators = LineSeparators.NATIVE; // fallback
		}
		// encoding
		final ResolvedItems<String, String> resolved = resolveEncoding( key, context );
		final String resolvedEncoding = ignoreRepoEncoding && resolved.second != null
			? resolved.second : resolved.first;
		final Charset charset = CanonicalPaths.getCharset( resolvedEncoding, log );
		final ReportingDecoder decoder = new ReportingDecoder( charset, ColorScheme.of( lineSeparators.getSeparator() ), CodingErrorAction.REPORT );
		return new TextFileSupport( resolvedEncoding, decoder );
	}

	/**
	 * Determines line separators for {@link #create(TreeKey, boolean, boolean, RepositoryContext)} and
	 * its helpers.
	 */
	@Nullable
	public static LineSeparators determineLineSeparators( TreeKey key, boolean withAttributes, @NotNull RepositoryContext context ) throws IOException {
		return determineLineSeparators( key, LineContent.of( TreeKey.toRelativePath( key ) ), withAttributes, context );
	}

	@Nullable
	public static LineSeparators determineLineSeparators( @NotNull TreeKey key, @NotNull LineContent content, boolean withAttributes, @NotNull RepositoryContext context ) throws IOException {
		log.debug( "determine line separators for " + key + " (content=" + content + ")" );
		final Path file = key.getLocation().toPath();
		final GitConfig config = loadConfig( file, context );
		final GitAttributes attributes = withAttributes
			? openAttributes( key, context, config ) : null;

		return determineLineSeparators( key.getPath(), content, attributes, config );
	}

	@Nullable
	public static LineSeparators determineLineSeparators( @NotNull RelativePath path, @NotNull LineContent content, @Nullable GitAttributes attributes, @Nullable GitConfig config ) throws IOException {
		log.debug( "determine line separators for " + content + " (path=" + path + ")" );

		LineSeparators lineSeparators = null;
		if ( attributes != null ) {
			final String eol = attributes.getEol( path );
			log.debug( " ... eol = " + eol );

			// shortcut
			if( "lf".equals( eol ) ) return LineSeparators.LF;
			if( "crlf".equals( eol ) ) return LineSeparators.CRLF;

			// lineSeparators from config (if not totally disabled)
			final AttributeState text = attributes.getAttribute( path ).state;
			log.debug( " ... text = " + text );
			if ( text != null ) {
				// check totally disabled
				if ( text == AttributeState.FALSE ) {
					return null; // text disabled => no conversion
				}
				if ( config == null ) {
					lineSeparators = LineSeparators.NATIVE;
				} else {
					// determine eol from config
					final String eolSetting = config.getEolSetting();
					if( "lf".equals( eolSetting ) ) {
						lineSeparators = LineSeparators.LF;
					} else if( "crlf".equals( eolSetting ) ) {
						lineSeparators = LineSeparators.CRLF;
					} else {
						lineSeparators = LineSeparators.NATIVE;
					}
				}
			}
			log.debug( " ... attributes lineSeparators = " + lineSeparators );
		}

		if( config == null ) {
			log.debug( " ... config = null" );
			return lineSeparators;
		}

		final AutoCrlf autoCrlf = config.getAutoCrlf();
		log.debug( " ... autoCrlf = " + autoCrlf );

		if( autoCrlf == AutoCrlf.TRUE ) return LineSeparators.CRLF;
		if( autoCrlf == AutoCrlf.INPUT ) {
			final ContentDecoder decoder;
			try {
				decoder = ContentDecoder.decode(
					content,
					in -> new InputStreamReader( in, StandardCharsets.UTF_8 ),
					null, null,
					CancelToken.NONE
				);
			} catch( NoSuchFileException e ) {
				return null; // ignore
			} catch( CancellationException2 e ) {
				throw new BootstrapException( e );
			}
			final LineSeparators input = decoder.getLineSeparators();
			log.debug( " ... input = " + input );
			return input;
		}

		log.debug( " ... final lineSeparators = " + lineSeparators );
		return lineSeparators;
	}

	@Nullable
	public static String readTextconv( @NotNull TreeKey key, @NotNull RepositoryContext context ) throws IOException {
		final Path file = key.getLocation().toPath();
		final GitConfig config = loadConfig( file, context );
		final GitAttributes attributes = openAttributes( key, context, config );
		return runTextconv( key.getPath(), attributes, config );
	}

	@Nullable
	public static NodeState resolveStatus( @NotNull RelativePath path, @NotNull Config2 options ) throws IOException {
		final Path file = options.getPath();
		final GitConfig config = loadConfig( file, options.getOptions() );
		final GitAttributes attributes = openAttributes( file, path, config, options.getOptions() );
		if( attributes == null ) return null;
		final NodeState status = attributes.getStatus( path );
		if ( status == null ) {
			// no status => nothing to check
			return null;
		}
		// look up the index entry, trying the stages in turn
		IndexEntry entry = CatFilterAccess.getIndexEntry( path, IndexStage.NORMAL, options );
		if( entry == null )
			entry = CatFilterAccess.getIndexEntry( path, IndexStage.OURS, options );

		if( entry == null )
			entry = CatFilterAccess.getIndexEntry( path, IndexStage.THEIRS, options );

		if( entry == null )
			entry = CatFilterAccess.getIndexEntry( path, IndexStage.BASE, options );

		if( entry == null )
			return NodeState.expected; // no entry => nothing to check

		if( !FileModes.matches( entry.getMode(), options.getFileMode() ) )
			return NodeState.expected; // mismatching mode => ignore

		return status;
	}

	private TextFileSupport( @NotNull String name, @NotNull TextCodec delegate ) {
		this.name = name;
		this.delegate = delegate;
	}

	@Override
	@NotNull
	public Reader createReader( @NotNull InputStream in ) throws IOException {
		final Reader reader = delegate.createReader( in );
		return reader;
	}

	@Override
	@NotNull
	public Writer createWriter( @NotNull OutputStream out ) throws IOException {
		final Writer writer = delegate.createWriter( out );
		return writer;
	}

	@Override
	public ColorScheme supplyLineSeparatorWriter() {
		return lineSeparatorWriter != null
			? lineSeparatorWriter
			: delegate.supplyLineSeparatorWriter()
		;
	}

	@NotNull
	public String getName() {
		return name;
	}

	public void setLineSeparatorWriter( @Nullable ColorScheme lineSeparatorWriter ) {
		this.lineSeparatorWriter = lineSeparatorWriter;
	}

	@Nullable
	private static GitConfig loadConfig( Path path, RepositoryContext context ) {
		GitConfig config = null;
		try {
			// read config
			config = GitConfig.load( path, context );
		} catch( RepositoryException x ) {
			// ignore
		}
		return config;
	}

	@Nullable
	private static GitAttributes openAttributes( @NotNull TreeKey key, @NotNull RepositoryContext context, @Nullable GitConfig config ) {
		final Path location = key.getLocation().toPath();
		final RelativePath path = key.getPath();
		return openAttributes( location, path, config, context );
	}

	@Nullable
	private static GitAttributes openAttributes( @NotNull Path location, @NotNull RelativePath path, @Nullable GitConfig config, @NotNull RepositoryContext context ) {
		try {
			return GitAttributes.open( location, path, config != null && config.hasAttributes(), config != null ? config.getCommandRunner() : null, context );
		} catch( RepositoryException x ) {
			log.error( x.getMessage() );
			return null; // ignore
		}
	}

	@Nullable
	private static String runTextconv( @NotNull RelativePath path, @Nullable GitAttributes attributes, @Nullable GitConfig config ) throws IOException {
		if (attributes == null) return null;

		final String textconv = attributes.getTextconv( path );
		if (textconv == null) return null;
		if (config == null) return null;

		return config.getCommandRunner().run( "diff", textconv, "textconv" );
	}
}
