/*
 * Turns the log's filter text into a predicate-backed LogTextFilter and chooses the graph layout.
 * setFilter compiles the text and remembers the text, regex flag and an options snapshot, so
 * unchanged calls do nothing. It builds the filter via updateFilter, then notifies each
 * ChangeListener through fireChanged. Static helpers test a commit against a predicate by changed
 * file paths, file contents, blob diffs, line ranges or ref names, running tree walks and blob
 * reads through Repository6. The constructor registers the searchable fields on the FilterConfig
 * before any filter is set.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GraphLogFilter
    implements RendererFactory, LogFilterModel, FilterListener {
  final static Logger filterSettingKey = LoggerFactory.getLogger("norterex.log.graph.filter");
  private static final Charset charset = StandardCharsets.UTF_8;

  private final static BooleanProp alwaysIncludeMergesSetting = new AlwaysIncludeMergesSetting();
  private final static BooleanProp persistFileNameSetting = new PersistFileNameSetting();

  private final FilterConfig repo;
  /**
   * Raw list of ChangeListener instances, notified in the order they were added.
   */
  private final List listeners;

  private boolean includeMerges;
  @Nullable
  private LogTextFilter filter;
  @Nullable
  private String filterText;
  private boolean useRegex;
  /**
   * formatOptions output taken at the last recompute; comparing it lets a change of the config's
   * options rebuild the filter even when the text and regex flag are unchanged.
   */
  private String optionsSnapshot;
  @Nullable
  private Predicate matcher;

  public static boolean matchesFileName(@NotNull CommitEntry commit, @NotNull Repository6 repo, @NotNull Predicate matcher, @Nullable Boolean mainRepo, @NotNull CancelToken cancelToken)
      throws RepositoryException {
    // A one-element array lets the visitor set the result and the lambda read it, since neither
    // can assign a local variable.
    boolean[] matched = new boolean[]{false};

    MatchVisitor visitor = new MatchVisitor(matched, matcher, cancelToken);

    return (Boolean) Repository6.runWith(repo, "the file-filter", mainRepo, (r) -> {
      TreeWalker2 navigator = new TreeWalker2(r, false, false, false);
      List parentIds = Check.notNull(commit.getParentIds());
      // Changes are taken against the first parent only; a commit with no parents is walked
      // against an empty parent list.
      navigator.walkChanges(parentIds.size() > 0 ? parentIds.subList(0, 1) : Collections.emptyList(), Check.notNull(commit.getCommitId()), visitor);
      return matched[0];
    });
  }

  public static boolean matchesFileContent(@NotNull CommitEntry commit, @NotNull Repository6 repo, @NotNull Predicate matcher, @Nullable Boolean mainRepo, @NotNull CancelToken cancelToken)
      throws RepositoryException {
    boolean[] matched = new boolean[]{false};

    ContentMatchVisitor visitor = new ContentMatchVisitor(matched, matcher, repo, cancelToken);
    return (Boolean) Repository6.runWith(repo, "the file content-filter", mainRepo, (r) -> {
      TreeWalker2 navigator = new TreeWalker2(r, false, false, false);
      CommitId commitId = Check.notNull(commit.getCommitId());
      List parentIds = Check.notNull(commit.getParentIds());
      // As in matchesFileName, only the first parent is compared, and ContentMatchVisitor gets the
      // repository so it can read blob contents.
      navigator.walkChanges(parentIds.size() > 0 ? parentIds.subList(0, 1) : Collections.emptyList(), commitId, visitor);
      return matched[0];
    });
  }

  public GraphLogFilter(@NotNull FilterConfig repo, boolean initialIncludeMerges) {
    this.repo = repo;
    this.listeners = new ArrayList();
    this.addSearchFields(repo);
    this.includeMerges = initialIncludeMerges;
  }

  @Override
  public GraphLayout create(GraphModel graphContext, RenderContext renderContext, LayoutListener listener) {
    RenderData renderData = new RenderData();
    // A new RenderData is made on every call; the merge-including layout also receives the current
    // value of the always-include-merges setting.
    return this.includeMerges ? new MergeIncludingLayout(graphContext, renderData, listener, renderContext, alwaysIncludeMergesSetting.getValue(), false) : new SimpleLayout(graphContext, renderData, listener, renderContext);
  }

  @Override
  public final void setFilter(@Nullable String text, boolean regEx, boolean fireExplicitChange) {
    // When the new text and the current text are both null there is nothing to clear, so the call
    // returns without notifying.
    if (text != null || this.filterText != null) {
      String optionsKey = formatOptions(this.repo.getOptions());
      // Rebuilds only on a real change: calling twice with the same text, same regex flag and same
      // options makes the second call return silently, with no notification.
      if (!Objects.equals(text, this.filterText) || regEx != this.useRegex || !Objects.equals(this.optionsSnapshot, optionsKey)) {
        this.filterText = text;
        this.useRegex = regEx;
        this.optionsSnapshot = optionsKey;
        boolean excluding = false;
        if (this.filterText != null) {
          // The regex flag picks the syntax: RegexSyntax when set, PlainSyntax otherwise.
          PatternCompiler compiler = new FilterPatternCompiler(regEx ? new RegexSyntax(null) : PlainSyntax.INSTANCE);
          String strippedText = this.filterText.trim();
          // A leading "!" turns the filter into an exclusion: " ! foo " is trimmed to "! foo",
          // then reduced to "foo" with excluding set to true.
          if (strippedText.startsWith("!")) {
            strippedText = strippedText.substring(1).trim();
            excluding = true;
          }

          this.matcher = compiler.createPattern(strippedText);
        } else {
          this.matcher = null;
        }

        // The exclusion flag is passed as the last constructor argument of LogTextFilter, the same
        // position invalidateFilter copies from filter.negated.
        this.updateFilter(this.filterText, this.matcher, excluding, this.repo);
        this.fireChanged(fireExplicitChange);
      }
    }
  }

  /** The log view's filter panel changed its text (FilterPanel): the text filters the graph (plain text, as LogTab's field does); the rows are the fields searched, which this filter reads from its config itself. */
  @Override
  public void filterChanged(@Nullable String text, @NotNull List rows, boolean forceEmpty) {
    // Regex is always off here, forceEmpty becomes the explicit-change flag for listeners, and
    // rows is not read.
    setFilter(text, false, forceEmpty);
  }

  @Nullable
  public TreeStateProvider getFilter() {
    return this.filter;
  }

  public boolean isIncludeMerges() {
    return this.includeMerges;
  }

  public void setIncludeMerges(boolean includeMerges) {
    // An unchanged value returns early so listeners are not notified needlessly.
    if (includeMerges == this.includeMerges) {
      return;
    }

    this.includeMerges = includeMerges;
    this.fireChanged(true);
  }

  public void invalidateFilter() {
    if (filter != null) {
      // Rebuilds the filter with the same text, predicate, fields, options and negation, but with
      // the sixth argument true where updateFilter passes false.
      filter = new LogTextFilter(this, filter.text, filter.predicate, filter.fields, filter.options, true, filter.negated);
    }
    // Listeners are notified, explicitly, even when no filter is set.
    this.fireChanged(true);
  }

  public boolean isFilterEmpty() {
    // Becomes true after setFilter is given null text, since that clears the matcher.
    return this.matcher == null;
  }

  public final void addListener(@NotNull ChangeListener listener) {
    this.listeners.add(listener);
  }

  public final void onDispose() {
  }

  public FilterConfig getRepo() {
    return this.repo;
  }

  protected final void fireChanged(boolean explicit) {
    for (Object o : listeners) {
      ChangeListener listener = (ChangeListener) o;

      listener.fireChanged(explicit);
    }

  }

  /**
   * Runs in the constructor, so the fields exist on the config before any filter is built from
   * repo.getFields(). Five fields get true for both flags, "content" gets false for both, and the
   * third flag of "file" follows the persist-file-name setting.
   */
  private void addSearchFields(FilterConfig repo) {
    repo.addField("author", true, true);
    repo.addField("committer", true, true);
    repo.addField("message", true, true);
    repo.addField("ref", true, true);
    repo.addField("id", true, true);
    repo.addField("file", false, persistFileNameSetting.getValue());
    repo.addField("content", false, false);
  }

  private void updateFilter(@Nullable String filterText, @Nullable Predicate matcher, boolean matching, @NotNull FilterConfig repo) {
    // The filter is null unless both the predicate and the text are non-null; otherwise it
    // captures the config's current fields and options.
    this.filter = matcher != null && filterText != null ? new LogTextFilter(this, filterText, matcher, repo.getFields(), repo.getOptions(), false, matching) : null;
  }

  static boolean anyRefMatches(@NotNull Set refs, @NotNull Predicate pred) {
    if (refs.isEmpty()) {
      return false;
    } else {
      // Tests each ref's name and stops at the first match.
      for (Object o1 : refs) {
        BranchRef2 ref = (BranchRef2) o1;
        String name = ref.getName();
        if (pred.test(name)) {
          return true;
        }
      }

      return false;
    }
  }

  private static boolean matchesEither(@Nullable String one, @Nullable String other, @NotNull Predicate pred) {
    return FilterPanel.matches(one, pred) || FilterPanel.matches(other, pred);
  }

  static boolean matchesFileLines(@NotNull CommitId blobId, @NotNull Predicate pred, @NotNull Repository6 repo)
      throws RepositoryException {
    // Binary blobs are never searched and count as no match.
    if (Repository6.isBinaryBlob(blobId, repo)) {
      return false;
    } else {
      return (Boolean) Repository6.readObjectNonNull(repo, blobId, StreamFunctions.wrap((StreamFn) (is) -> {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));

        String line;
        // Reads UTF-8 lines and stops at the first line the predicate accepts; reaching the end of
        // the stream, including for an empty blob, yields false.
        do {
          if ((line = reader.readLine()) == null) {
            return false;
          }
        } while (!pred.test(line));

        return true;
      }));
    }
  }

  static boolean matchesFileDiff(@NotNull CommitId oldBlobId, @NotNull CommitId newBlobId, @NotNull Predicate pred, @NotNull Repository6 repo)
      throws RepositoryException {
    // The old blob's stream stays open while the new blob is read inside it, because the diff
    // needs both streams at once.
    return (Boolean) Repository6.readObjectNonNull(repo, oldBlobId, (is1) -> {
      return (Boolean) Repository6.readObjectNonNull(repo, newBlobId, StreamFunctions.wrap((StreamFn) (is2) -> {
        boolean[] matched = new boolean[]{false};
        Map decoderCache = new HashMap();
        DiffMatcher diffBuilder = new DiffMatcher(decoderCache, matched, pred);

        // The diff text goes to an in-memory buffer that is never read; only the flag that
        // DiffMatcher sets through the predicate decides the result.
        OutputStreamWriter out = new OutputStreamWriter(new ByteArrayOutputStream(), StandardCharsets.UTF_8);
        diffBuilder.diff(is1, is2, GraphLogFilter.charset.name(), out);
        return matched[0];
      }));
    });
  }

  static boolean matchesLineRange(TextBlob blob, int i1, int i2, Predicate pred) {
    for (int i = i1; i <= i2; ++i) {
      byte[] lineData = blob.getLine(i).getBytes();
      String line = new String(lineData, charset);
      if (pred.test(line)) {
        return true;
      }
    }

    return false;
  }

  private static String formatOptions(Map options) {
    StringBuilder str = new StringBuilder();

    // Keys are sorted so map iteration order does not affect the snapshot: {b=1, a=2} gives
    // "a=2b=1". Entries have no separator between them.
    for (Object o1 : Joiner.sorted(options.keySet())) {
      String key = (String) o1;
      str.append(key).append("=").append(options.get(key));
    }

    return str.toString();
  }
}
