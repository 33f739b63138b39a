/*
 * Three named modes each hold a function that builds a SimilarityMatcher from the given
 * CommitLabels, and score runs that function on each call. The two compact modes build their
 * scorer through createScorer, which reads the "scoring" setting every time a matcher is made.
 */
package norterex;

import com.vladsch.flexmark.util.Function;

import org.jetbrains.annotations.NotNull;

public class ScoringMode extends NamedEnum
{
	private static final Logger log = LoggerFactory.getLogger("deepgit.pOrigins.scoring");

	public static final ScoringMode COMPACT_REGIONS = new ScoringMode("compact-regions", labels -> createCompactRegions((CommitLabels)labels));
	public static final ScoringMode COMPACT_LINES = new ScoringMode("compact-lines", labels -> createCompactLines((CommitLabels)labels));
	public static final ScoringMode SIMPLE = new ScoringMode("simple", labels -> createSimple((CommitLabels)labels));

	private final Function scorer;

	private ScoringMode(String name, Function scorer)
	{
		super(name);
		this.scorer = scorer;
	}

	/**
	 * The stored function is untyped, so its result is cast here; each call returns a newly built
	 * matcher.
	 */
	public SimilarityMatcher score(@NotNull CommitLabels labels)
	{
		return (SimilarityMatcher)scorer.apply(labels);
	}

	private static @NotNull Scorer createScorer()
	{
		// Only "constant" picks ConstantScorer; any other value, including the default, gives
		// LengthDependentScorer.
		switch (Settings.get("scoring", "length-dependent")) {
			case "constant": log.info("Using constant scoring"); return new ConstantScorer(1, -1, -1);
			default: log.info("Using length-dependent scoring"); return new LengthDependentScorer(-1);
		}
	}

	private static SimilarityMatcher createSimple(CommitLabels ancestryProvider)
	{
		return FuzzyRenameDetector.createDefault();
	}

	private static SimilarityMatcher createCompactLines(CommitLabels ancestryProvider)
	{
		return new CompactLinesMatcher(LineDiffer.DEFAULT, createScorer());
	}

	private static SimilarityMatcher createCompactRegions(CommitLabels ancestryProvider)
	{
		// Of the three modes, only compact-regions passes the labels on to its matcher.
		return new CompactRegionsMatcher(LineDiffer.DEFAULT, createScorer(), ancestryProvider);
	}
}
