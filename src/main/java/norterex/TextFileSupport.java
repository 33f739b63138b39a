/*
 * Decides how a repository file's text is decoded and which line separators it uses, from Git
 * attributes and repository configuration. create resolves line separators through determineLabels
 * and the encoding through resolveEncoding, then wraps a ReportingDecoder built with
 * CodingErrorAction.REPORT; instances forward reader and writer creation to it and keep the chosen
 * encoding name. The static helpers share loadConfig and openAttributes, which turn failures into
 * null so that missing configuration or attributes fall through to defaults. readTextconv and
 * resolveStatus reuse the same lookups for the diff text conversion command and for an attribute
 * status checked against the index.
 */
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

	/**
	 * Override set through setLineSeparatorWriter; while null, supplyLineSeparatorWriter returns
	 * the delegate's writer.
	 */
	@Nullable
	private LineSeparatorWriter lineSeparatorWriter;

	/**
	 * Resolves repository encoding and corresponding attribute encoding.
	 */
	@NotNull
	public static ChangeBatch<String, String> resolveEncoding( @NotNull TreeKey key, @NotNull Config2 context ) {
		final Path file = key.getReader().getPath();
		final Repository config = loadConfig( file, context );

		// Stays null unless attributes exist and set a working-tree encoding; an IOException is
		// only logged, so the result then carries no attribute encoding.
		String attrEncoding = null;
		try {
			final GitAttributes attributes = openAttributes( key, context, config );
			if ( attributes != null ) {
				final AttributeCollector lookup = attributes.getAttribute( key.getPath() );
				if ( lookup.workingTreeEncoding != null ) {
					attrEncoding = lookup.workingTreeEncoding;
				}
			}
		} catch( IOException x ) {
			log.error( x.getMessage() );
		}

		// The first value is the gui.encoding config entry, or the default encoding when there is
		// no config or no such entry.
		if ( config == null ) {
			return new ChangeBatch<>( defaultEncoding, attrEncoding );
		}
		final String encoding = config.getString( "gui", null, "encoding" );
		if ( encoding == null ) {
			return new ChangeBatch<>( defaultEncoding, attrEncoding );
		}
		return new ChangeBatch<>( encoding, attrEncoding );
	}

	/**
	 * Resolves given encoding and line separators.
	 * Obtains encoding from {@code .gitattributes} (if allowed)
	 * and {@code .git/config}.
	 */
	public static TextFileSupport create( @NotNull TreeKey key, boolean withAttributes, boolean ignoreRepoEncoding, @NotNull Config2 context ) {
		// line separators
		Labels lineSeparators = null;
		try {
			lineSeparators = determineLabels( key, withAttributes, context );
		} catch( IOException x ) {
			log.warn( x.getMessage() );
		}
		// Covers both a thrown IOException and a null result, including text disabled by
		// attributes, so create always has a separator.
		if ( lineSeparators == null ) {
			lineSeparators = Labels.NATIVE; // fallback
		}
		// encoding
		final ChangeBatch<String, String> resolved = resolveEncoding( key, context );
		// The attribute encoding wins only when ignoreRepoEncoding is set and one exists; e.g.
		// gui.encoding=UTF-8 with working-tree-encoding=UTF-16 yields UTF-16 only when the flag is
		// true.
		final String resolvedEncoding = ignoreRepoEncoding && resolved.second != null
			? resolved.second : resolved.first;
		final Charset charset = CanonicalPaths.getCharset( resolvedEncoding, log );
		final ReportingDecoder decoder = new ReportingDecoder( charset, LineSeparatorWriter.of( lineSeparators.getSeparator() ), CodingErrorAction.REPORT );
		// The resolved encoding name as written in config or attributes becomes the instance name,
		// not the charset's own name.
		return new TextFileSupport( resolvedEncoding, decoder );
	}

	/**
	 * Determines line separators for {@link #create(TreeKey, boolean, boolean, Config2)} and
	 * its helpers.
	 */
	@Nullable
	public static Labels determineLabels( TreeKey key, boolean withAttributes, @NotNull Config2 context ) throws IOException {
		// Reads the content from the working-tree file at the key's path resolved under the
		// reader's location.
		return determineLabels( key, ContentSource.of( ContentFactory.fromFile( RelativePath.resolveIn( key.getReader().getPath(), key.getPath() ) ) ), withAttributes, context );
	}

	@Nullable
	public static Labels determineLabels( @NotNull TreeKey key, @NotNull ContentSource content, boolean withAttributes, @NotNull Config2 context ) throws IOException {
		log.debug( "determine line separators for " + key + " (content=" + content + ")" );
		final Path file = key.getReader().getPath();
		final Repository config = loadConfig( file, context );
		// Without withAttributes neither the eol nor the text attribute nor core.eol is consulted,
		// leaving core.autocrlf as the only deciding setting.
		final GitAttributes attributes = withAttributes
			? openAttributes( key, context, config ) : null;

		return determineLabels( key.getPath(), content, attributes, config );
	}

	@Nullable
	public static Labels determineLabels( @NotNull RelativePath path, @NotNull ContentSource content, @Nullable GitAttributes attributes, @Nullable Repository config ) throws IOException {
		log.debug( "determine line separators for " + content + " (path=" + path + ")" );

		// Precedence: an eol attribute of lf or crlf returns at once; text=false returns null;
		// otherwise a set text attribute picks from core.eol, but core.autocrlf, checked
		// afterwards, can still override that choice.
		Labels lineSeparators = null;
		if ( attributes != null ) {
			final String eol = attributes.getEol( path );
			log.debug( " ... eol = " + eol );

			// shortcut
			if( "lf".equals( eol ) ) return Labels.LF;
			if( "crlf".equals( eol ) ) return Labels.CRLF;

			// lineSeparators from config (if not totally disabled)
			final TextMode text = attributes.getAttribute( path ).textMode;
			log.debug( " ... text = " + text );
			if ( text != null ) {
				// check totally disabled
				if ( text == TextMode.FALSE ) {
					return null; // text disabled => no conversion
				}
				// A missing or unrecognised core.eol, or no config at all, falls back to
				// Labels.NATIVE.
				if ( config == null ) {
					lineSeparators = Labels.NATIVE;
				} else {
					// determine eol from config
					final String eolSetting = config.getString( "core", null, "eol" );
					if( "lf".equals( eolSetting ) ) {
						lineSeparators = Labels.LF;
					} else if( "crlf".equals( eolSetting ) ) {
						lineSeparators = Labels.CRLF;
					} else {
						lineSeparators = Labels.NATIVE;
					}
				}
			}
			log.debug( " ... attributes lineSeparators = " + lineSeparators );
		}

		// Without config the attribute-derived result, possibly null, is final.
		if( config == null ) {
			log.debug( " ... config = null" );
			return lineSeparators;
		}

		final TriState autoCrlf = TriState.fromConfig( config, "core", "autocrlf" );
		log.debug( " ... autoCrlf = " + autoCrlf );

		// autocrlf=true forces CRLF even over core.eol; e.g. text set, core.eol=lf and
		// autocrlf=true returns CRLF.
		if( autoCrlf == TriState.TRUE ) return Labels.CRLF;
		if( autoCrlf == TriState.INPUT ) {
			// For autocrlf=input the separator is detected from the content itself, read as UTF-8,
			// rather than taken from settings.
			final LoadedFile decoder;
			try {
				decoder = LoadedFile.load(
					in -> new InputStreamReader( in, StandardCharsets.UTF_8 ),
					content,
					null, 0,
					CancelToken.NONE
				);
			} catch( NoSuchFileException e ) {
				// A missing file yields null, which create replaces with the native fallback.
				return null; // ignore
			} catch( CancellationException2 e ) {
				// Cancellation is rethrown wrapped in BootstrapException rather than swallowed.
				throw new BootstrapException( e );
			}
			final Labels input = decoder.getLineEnding();
			log.debug( " ... input = " + input );
			return input;
		}

		// Reached for any other autocrlf value, where the attribute-derived value, possibly null,
		// stands.
		log.debug( " ... final lineSeparators = " + lineSeparators );
		return lineSeparators;
	}

	@Nullable
	public static String readTextconv( @NotNull TreeKey key, @NotNull Config2 context ) throws IOException {
		final Path file = key.getReader().getPath();
		final Repository config = loadConfig( file, context );
		final GitAttributes attributes = openAttributes( key, context, config );
		// Returns the diff.<driver>.textconv command named by the path's textconv attribute, or
		// null when any lookup comes up empty.
		return runTextconv( key.getPath(), attributes, config );
	}

	@Nullable
	public static NodeState resolveStatus( @NotNull RelativePath path, @NotNull Config2 options ) throws IOException, RepositoryException {
		final Path file = options.getWorkTree();
		final Repository config = loadConfig( file, options );
		final GitAttributes attributes = openAttributes( file, path, config, options );
		// Null here means no attributes or no status attribute, so the caller has nothing to
		// verify.
		if( attributes == null ) return null;
		final NodeState status = attributes.getStatus( path );
		if ( status == null ) {
			// no status => nothing to check
			return null;
		}
		// look up the index entry, trying the stages in turn
		IndexEntry entry = CatFilterAccess.getIndexEntry( path, IndexStage.NORMAL, options );
		// The first stage holding an entry wins; a conflicted path has no normal-stage entry and
		// falls through to ours, theirs, then base.
		if( entry == null )
			entry = CatFilterAccess.getIndexEntry( path, IndexStage.OURS, options );

		if( entry == null )
			entry = CatFilterAccess.getIndexEntry( path, IndexStage.THEIRS, options );

		if( entry == null )
			entry = CatFilterAccess.getIndexEntry( path, IndexStage.BASE, options );

		if( entry == null )
			return NodeState.expected; // no entry => nothing to check

		if( !FileModeType.isFileType( entry.getFileMode() ) )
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
		return delegate.createReader( in );
	}

	@Override
	@NotNull
	public Writer createWriter( @NotNull OutputStream out ) throws IOException {
		return delegate.createWriter( out );
	}

	@Override
	public LineSeparatorWriter supplyLineSeparatorWriter() {
		return lineSeparatorWriter != null
			? lineSeparatorWriter
			: delegate.supplyLineSeparatorWriter()
		;
	}

	@NotNull
	public String getName() {
		return name;
	}

	public void setLineSeparatorWriter( @Nullable LineSeparatorWriter lineSeparatorWriter ) {
		this.lineSeparatorWriter = lineSeparatorWriter;
	}

	@Nullable
	private static Repository loadConfig( Path path, Config2 context ) {
		// Any RepositoryException yields null, which callers treat as no repository config and so
		// fall back to defaults.
		Repository config = null;
		try {
			// read config
			config = context.getConfig();
		} catch( RepositoryException x ) {
			// ignore
		}
		return config;
	}

	@Nullable
	private static GitAttributes openAttributes( @NotNull TreeKey key, @NotNull Config2 context, @Nullable Repository config ) {
		final Path location = key.getReader().getPath();
		final RelativePath path = key.getPath();
		return openAttributes( location, path, config, context );
	}

	@Nullable
	private static GitAttributes openAttributes( @NotNull Path location, @NotNull RelativePath path, @Nullable Repository config, @NotNull Config2 context ) {
		try {
			// Failures are logged and mapped to null so encoding and separator lookups continue
			// without attributes.
			return GitAttributes.open( path, context );
		} catch( RepositoryException x ) {
			log.error( x.getMessage() );
			return null; // ignore
		}
	}

	@Nullable
	private static String runTextconv( @NotNull RelativePath path, @Nullable GitAttributes attributes, @Nullable Repository config ) throws IOException {
		// Null at any step, whether no attributes, no textconv attribute or no config, means no
		// conversion command.
		if (attributes == null) return null;

		final String textconv = attributes.getTextconv( path );
		if (textconv == null) return null;
		if (config == null) return null;

		return config.getString( "diff", textconv, "textconv" );
	}
}
