/*
 * Holds one file pair to stage or compare: the raw left and right sources, their paths and source
 * locations, the flags and the repository. The public constructor takes honorEncoding from the
 * option's current value, while the package constructor receives it as an argument. Each source is
 * wrapped in a view. Unless plainContent is set, the view converts content to the default text
 * format. The first read through either view marks the hunk consumed, which hasChanges asserts
 * before it reports whether either side is an LFS blob.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StageHunk {
	private static final BooleanProp OPTION = new HonorEncodingOption();

	public final ContentSource leftView;
	public final ContentSource rightView;
	@Nullable public final RelativePath leftPath;
	@Nullable public final RelativePath rightPath;
	@Nullable private final ContentSource leftBlob;
	@Nullable private final ContentSource rightBlob;

	public final boolean fullFile;
	// Value of the "honor working tree encoding" option at creation time
	public final boolean honorEncoding;
	public final boolean staged;
	public final boolean reverse;

	@NotNull public final CatFilterAccess repository;

	public final FileSource leftLocation;
	protected final FileSource rightLocation;

	// Set as soon as one of the views has been read
	boolean consumed;

	public StageHunk(@Nullable ContentSource leftBlob, @Nullable ContentSource rightBlob,
					 boolean staged, boolean reverse, boolean fullFile, boolean plainContent,
					 @NotNull CatFilterAccess repository,
					 @Nullable RelativePath leftPath, @Nullable RelativePath rightPath) {
		// The option is read at construction, so changing it later does not affect existing hunks.
		this(leftBlob, rightBlob, staged, reverse, fullFile, OPTION.getValue(), plainContent, leftPath, rightPath, repository);
	}

	StageHunk(@Nullable ContentSource leftBlob, @Nullable ContentSource rightBlob,
			  boolean staged, boolean reverse, boolean fullFile, boolean honorEncoding, boolean plainContent,
			  @Nullable RelativePath leftPath, @Nullable RelativePath rightPath,
			  @NotNull CatFilterAccess repository) {
		this.leftBlob = leftBlob;
		this.rightBlob = rightBlob;
		this.leftPath = leftPath;
		this.rightPath = rightPath;

		// wrapView hands this to the wrapper before construction has finished. The wrapper only
		// stores it and writes consumed on a later read.
		leftView = wrapView(leftBlob, plainContent);
		rightView = wrapView(rightBlob, plainContent);
		this.staged = staged;
		this.reverse = reverse;
		this.fullFile = fullFile;
		this.honorEncoding = honorEncoding;
		this.repository = repository;

		leftLocation = getLocation(leftBlob);
		rightLocation = getLocation(rightBlob);
	}

	/**
	 * Only valid after one of the views has been read.
	 *
	 * @return true if one of the sources is an LFS blob
	 */
	public boolean hasChanges() {
		Check.assertTrue(consumed);

		return isReadOnly(leftBlob) || isReadOnly(rightBlob);
	}

	@Nullable
	private ContentSource wrapView(@Nullable ContentSource source, boolean plainContent) {
		if (source == null) {
			return null;
		}

		final int format = TextFormats.getDefaultFormat();

		// Outside plain mode, an LfsBlob is first switched to the default format. Other sources
		// skip this step.
		if (!plainContent && source instanceof LfsBlob lfsBlob) {
			source = lfsBlob.withIndex(format);
		}

		ContentSource base = ContentSource.reader(source);

		if (!plainContent) {
			base = Check.notNull(ContentSource.wrap(base, format));
		}

		// Both views point to this same hunk, so reading either one sets consumed.
		return new MarkingViewWrapper(this, base);
	}

	private static boolean isReadOnly(@Nullable ContentSource source) {
		// Only an LfsBlob whose isLfs holds counts. Any other source, or null, gives false.
		return source instanceof LfsBlob lfsBlob && lfsBlob.isLfs();
	}

	@Nullable
	private static FileSource getLocation(@Nullable ContentSource source) {
		// A null source or one that is not an LfsBlob has no location, which leaves leftLocation
		// or rightLocation null.
		return source instanceof LfsBlob lfsBlob ? lfsBlob.getLocation() : null;
	}
}
