package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.BooleanProp;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ChangesViewModel {

	private static final PropDescBase         propSource = new ChangesMaxFileSizeSetting();
	/** Controls whether the difference between binary files is shown. */
	private static final BooleanProp         binaryDiffSetting = new BinaryDiffSetting();
	protected static final Logger             log        = LoggerFactory.getLogger("sc.changesview.model");
	private static Path           outputDir;
	private static       boolean              validateResults = true;
	@NotNull
	final MoveDetector listener;
	@NotNull
	private final ViewSession                 options;
	@NotNull
	final Tracer                   threadGuard;
	final Object lock = new Object();
	private final List             history = new LinkedList<DiffViewModel>();
	@NotNull
	DiffOptions state;
	@Nullable
	DiffViewModel               contents;

	public static int getTabSize() {
		return propSource.getValue();
	}

	/**
	 * Sets the directory to which contents are saved in case of an error.
	 * 
	 * @param dir directory to dump contents
	 */
	public static void setOutputDir(Path dir) {
		outputDir = dir;
	}

	public static void setValidateResults(boolean yes) {
		validateResults = yes;
	}

	/**
	 * Sums the lengths of the display texts of all lines before the given line.
	 * 
	 * @param measurement measurement to use
	 * @param line line number
	 * @return the summed length
	 */
	public static int getColumnOffset(@NotNull DiffSpanModel measurement, int line) {
		if (measurement == null) {
			nullCheckFailed(5);
		}

		SpanIndex text = (SpanIndex) measurement;
		DiffLayout v = text.options;
		Side2 side = text.settings;
		int x = 0;

		for (int i = 0; i < text.lineStarts[line]; i++) {
			x += v.getDisplayText(v.getLine(i, side), side).length();
		}

		return x;
	}

	/**
	 * Validates a set of blocks.
	 * 
	 * @param blocks the blocks to validate
	 * @param leftLine function that returns a line from the left side
	 * @param rightLine function that returns a line from the right side
	 * @param configuration provides additional information
	 */
	public static void checkBlocks(
	       List                  blocks,
	       @Nullable Function    leftLine,
	       @Nullable Function    rightLine,
	       @Nullable Supplier    configuration) 
	{
		int lastLeft = 0;
		int lastRight = 0;

		for (DiffRange block : (List<DiffRange>)blocks) {
			int leftStart = block.getLeftStart();
			int leftEnd = block.getLeftEnd();
			int rightStart = block.getRightStart();
			int rightEnd = block.getRightEnd();

			boolean leftOk = leftStart == lastLeft && (leftEnd > leftStart || leftEnd == leftStart && rightEnd > rightStart);
			boolean rightOk = rightStart == lastRight && (rightEnd > rightStart || rightEnd == rightStart && leftEnd > leftStart);

			if (!leftOk || !rightOk) {
				StringBuilder buf = new StringBuilder();
				buf.append("\nBLOCKS");

				for (DiffRange block2 : (List<DiffRange>)blocks) {
					buf.append("\n ");
					if (block2 == block) {
						buf.append("!");
					}
					buf.append("leftFrom=").append(block2.getLeftStart());
					buf.append(";leftTo=").append(block2.getLeftEnd());
					buf.append(";rightFrom=").append(block2.getRightStart());
					buf.append(";rightTo=").append(block2.getRightEnd());
					buf.append(";type=").append(block2.getKind());
				}

				if (leftLine != null && rightLine != null && configuration != null) {
					buf.append("\nLINES");

					DiffRange lastBlock = (DiffRange)blocks.getLast();
					int firstLeft = Math.max(0, leftStart - 1);
					int lastLeft2 = Math.min(lastBlock.getLeftEnd(), leftEnd + 1);
					int firstRight = Math.max(0, rightStart - 1);
					int lastRight2 = Math.min(lastBlock.getRightEnd(), rightEnd + 1);

					for (int i = firstLeft; i < lastLeft2; i++) {
						buf.append("\n");
						buf.append("  left ").append(i).append((String)leftLine.apply(i));
					}
					for (int i = firstRight; i < lastRight2; i++) {
						buf.append("\n");
						buf.append("  right ").append(i).append((String)rightLine.apply(i));
					}

					buf.append("\nCONFIGURATION\n");
					buf.append((String)configuration.get());
				}

				throw new ContinuityException(buf.toString());
			}

			lastLeft = leftEnd;
			lastRight = rightEnd;
		}
	}

	public static Object createContents(
	       @NotNull Repository repository, 
	       @NotNull ReaderFactory left, 
	       @NotNull ReaderFactory right,
	       @Nullable WriterFactory leftWriterFactory,
	       @Nullable WriterFactory rightWriterFactory,
	       @Nullable ContentSource leftTarget,
	       @Nullable ContentSource rightTarget,
	       @Nullable Labels leftMetadataSource,
	       @Nullable Labels rightMetadataSource,
	       @Nullable Labels leftFallback,
	       @Nullable Labels rightFallback,
	       boolean leftChecksStat,
	       boolean rightChecksStat,
	       @NotNull CancelToken cancelToken,
	       @NotNull FileContentsFactory contentsFactory,
	       boolean forceLoad)
	      throws IOException, CancellationException2
	{
		if (repository == null) {
			nullCheckFailed(6);
		}
		if (left == null) {
			nullCheckFailed(7);
		}
		if (right == null) {
			nullCheckFailed(8);
		}
		if (cancelToken == null) {
			nullCheckFailed(9);
		}
		if (contentsFactory == null) {
			nullCheckFailed(10);
		}

		LineContents leftTracer = loadSide(repository, left, leftTarget, leftMetadataSource, cancelToken, forceLoad);
		LineContents rightTracer = loadSide(repository, right, rightTarget, rightMetadataSource, cancelToken, forceLoad);

		return buildContents(
			leftWriterFactory, 
			rightWriterFactory, 
			leftMetadataSource, 
			rightMetadataSource, 
			leftFallback, 
			rightFallback, 
			leftChecksStat, 
			rightChecksStat, 
			contentsFactory, 
			forceLoad, 
			leftTracer, 
			rightTracer);
	}

	/**
	 * Compares the lines of the left side with the lines of the right side.
	 * 
	 * @return the compare result or {@code null} if the contents can't be compared
	 * @throws CancelledException if the operation was cancelled
	 */
	@Nullable
	public static FileContents2 diffText(
	       @NotNull LineContents contents,
	       @NotNull LineContents yAxis,
	       @NotNull Language lexer,
	       @NotNull Language language,
	       @NotNull CompareOptions compareSettings,
	       @NotNull Monitor2 markers)
	       throws CancelledException
	{
		if (contents == null) {
			nullCheckFailed(11);
		}
		if (yAxis == null) {
			nullCheckFailed(12);
		}
		if (lexer == null) {
			nullCheckFailed(13);
		}
		if (language == null) {
			nullCheckFailed(14);
		}
		if (compareSettings == null) {
			nullCheckFailed(15);
		}
		if (markers == null) {
			nullCheckFailed(16);
		}

		List               blocks = computeBlocks(contents, yAxis, compareSettings, markers);
		return blocks != null ? CompareBlockBuilder.compareTexts(contents.getLines(), yAxis.getLines(), lexer, language, blocks, compareSettings, true, markers) : null;
	}

	@Nullable
	public static FileContents2 diffTextWords(
	       @NotNull LineContents contents,
	       @NotNull LineContents yAxis,
	       @NotNull DocumentSide document,
	       @NotNull DocumentSide lexedInput,
	       @NotNull CompareOptions compareSettings,
	       @NotNull Monitor2 markers)
	       throws CancelledException
	{
		if (contents == null) {
			nullCheckFailed(17);
		}
		if (yAxis == null) {
			nullCheckFailed(18);
		}
		if (document == null) {
			nullCheckFailed(19);
		}
		if (lexedInput == null) {
			nullCheckFailed(20);
		}
		if (compareSettings == null) {
			nullCheckFailed(21);
		}
		if (markers == null) {
			nullCheckFailed(22);
		}

		List               blocks = computeBlocks(contents, yAxis, compareSettings, markers);
		return blocks != null ? CompareBlockBuilder.compareSnapshots(document, lexedInput, blocks, compareSettings, true, markers) : null;
	}

	protected ChangesViewModel(
	       @NotNull List                 aspects, 
	       @NotNull MoveDetector                listener, 
	       @NotNull ViewSession options, 
	       @NotNull Tracer  threadGuard) 
	{
		if (aspects == null) {
			nullCheckFailed(23);
		}
		if (listener == null) {
			nullCheckFailed(24);
		}
		if (options == null) {
			nullCheckFailed(25);
		}
		if (threadGuard == null) {
			nullCheckFailed(26);
		}

		this.listener = listener;
		this.options = options;
		this.threadGuard = threadGuard;
		state = new DiffOptions(aspects,
		                                     options.getCompareOptions(), 
		                                     Language.None, 
		                                     false, 
		                                     CompactParams.DEFAULT, 
		                                     true, 
		                                     options.getMoveDetection().getValue());
	}

	/**
	 * Override this method to restrict the model to specific contents.
	 * 
	 * @param contents contents to check
	 * @return {@code true} when the contents are accepted, {@code false} otherwise
	 */
	protected boolean acceptsContents(@NotNull FileContents contents) {
		if (contents == null) {
			nullCheckFailed(27);
		}

		return true;
	}

	/**
	 * Passes a result to the listener.
	 * 
	 * @param content the contents
	 * @param pairs the new difference blocks
	 * @param progress the computation progress holders used for further refinements
	 */
	protected final void publishResult(
	       @NotNull Object content, 
	       @NotNull List pairs, 
	       @NotNull Monitor2 progress) 
	{
		if (content == null) {
			nullCheckFailed(28);
		}
		if (pairs == null) {
			nullCheckFailed(29);
		}
		if (progress == null) {
			nullCheckFailed(30);
		}

		listener.onPairsChanged(content, pairs, progress);
	}

	protected final void clearResult() {
		listener.reset();
	}

	/**
	 * Invoked after a diff result has been computed. Override if you want to filter the result.
	 * 
	 * @param contents the contents
	 * @param origin the result computed by the compare engine
	 * @param lexer the lexer used
	 * @param language the compare options used
	 * @param monitor monitor used to check for cancellation
	 * @return result to be actually published
	 * @throws CancelledException if the operation was cancelled
	 */
	@NotNull
	protected FileContents2 filterResult(
	       @NotNull FileContents contents,
	       @NotNull FileContents2 origin,
	       @NotNull Language lexer,
	       @NotNull CompareOptions language,
	       @NotNull Monitor2 monitor)
	       throws CancelledException
	{
		if (contents == null) {
			nullCheckFailed(31);
		}
		if (origin == null) {
			nullCheckFailed(32);
		}
		if (lexer == null) {
			nullCheckFailed(33);
		}
		if (language == null) {
			nullCheckFailed(34);
		}
		if (monitor == null) {
			nullCheckFailed(35);
		}

		if (origin == null) {
			nullCheckFailed(36);
		}
		return origin;
	}

	/**
	 * Creates an optional panel for the given side.
	 * 
	 * @param side the side to view
	 * @param contents the contents
	 * @return a new panel to show next to the text or {@code null} if none is needed.
	 */
	@Nullable
	protected DiffViewBuilder createSidePanel(
	       @NotNull Side2 side, 
	       @NotNull FileContents contents) 
	{
		if (side == null) {
			nullCheckFailed(37);
		}
		if (contents == null) {
			nullCheckFailed(38);
		}

		return null;
	}

	/**
	 * Determines whether the contents may be edited by the user.
	 * 
	 * @return {@code true} when editable, {@code false} otherwise.
	 */
	public final boolean isEditable() {
		threadGuard.begin();
		synchronized (lock) {
			return state.compact;
		}
	}

	/**
	 * Sets the editable state.
	 * 
	 * @param editable {@code true} to enable editing, {@code false} to disable editing.
	 */
	public final void setCompact(boolean editable) {
		threadGuard.begin();
		synchronized (lock) {
			if (state.compact == editable) {
				return;
			}

			state = new DiffOptions(state.segments,
						      state.compareAlgorithm,
						      state.syntaxLanguage,
						      editable,
						      state.compactParams,
						      state.preserveVisibleLines,
						      state.moveDetection);
			if (contents == null) {
				return;
			}

			setContents(
				createContentsModel(contents.lineMap, contents.contents, contents.annotations, contents.options, 
				                    contents.viewport, contents, contents.version,
				                    contents.key, contents.leftHighlights, contents.rightHighlights, 
				                    createSelection(contents, state), state),
				contents);
		}
	}

	/**
	 * Clears the model contents.
	 */
	public void clearContents() {
		log.info("Clearing contents");
		threadGuard.begin();
		clearResult();
		synchronized (lock) {
			setContents(null, null);
		}
	}

	/**
	 * Returns the current contents.
	 * 
	 * @return contents, may be replaced with another update by the time the method returns
	 */
	@Nullable
	public ChangeRef getChange() {
		threadGuard.begin();
		synchronized (lock) {
			return contents;
		}
	}

	/**
	 * Returns the current mode.
	 * 
	 * @return mode, may change before the method returns
	 */
	@NotNull
	public Language getLanguage() {
		threadGuard.begin();
		synchronized (lock) {
			Language mode = state.syntaxLanguage;
			if (mode == null) {
				nullCheckFailed(41);
			}

			return mode;
		}
	}

	/**
	 * Applies an edit to the selection of the model.
	 * 
	 * @param contentsRef the reference to the contents
	 * @param mode specifies the type of edit to apply to the current selection
	 * @return {@code true} if the edit was applied, {@code false} otherwise
	 */
	public boolean apply(@NotNull ChangeRef contentsRef, DiffViewMode mode, int edited, int extension) {
		if (contentsRef == null) {
			nullCheckFailed(42);
		}

		threadGuard.begin();
		synchronized (lock) {
			if (contents == null || contents != contentsRef) {
				return false;
			}

			DiffState selection = contents.state.applyEdit(edited, extension, mode);
			setContents(createContentsModel(contents.lineMap, contents.contents, contents.annotations, contents.options, 
			                                contents.viewport, contents, contents.version,
		                                    contents.key, contents.leftHighlights, contents.rightHighlights, 
			                                selection, state),
			            contents);

			return true;
		}
	}

	/**
	 * Updates the file options of an existing model.
	 * 
	 * @param options the new options
	 * @return true when replaced, false when value did not change
	 */
	public final boolean updateOptions(@NotNull ExtraData options) {
		if (options == null) {
			nullCheckFailed(43);
		}

		threadGuard.begin();
		synchronized (lock) {
			if (contents == null) {
				return false;
			}

			options = filterOptions(options, contents.contents);
			if (ExtraData.sameContent(options, contents.annotations)) {
				return false;
			}

			DiffLayout view = DiffLayout.withExtraData(contents.lineMap, options);
			setContents(createContentsModel(view, contents.contents, options, contents.options, 
			                                contents.viewport, contents, contents.version,
			                                contents.key, contents.leftHighlights, contents.rightHighlights, 
			                                contents.state, state),
			            contents);
			return true;
		}
	}

	/**
	 * Sets the mode of the model. This triggers recompare of the contents with the new language.
	 * 
	 * @param language the new language
	 * @param cancelToken tokens used for cancellation of the operation
	 * @return {@code true} if the contents were recomputed, {@code false} if nothing changed 
	 * or no contents were present.
	 * @throws CancellationException2 if the operation was cancelled
	 */
	public final boolean setMode(
	       @NotNull Language language, 
	       @NotNull CancelToken cancelToken)
			throws CancellationException2 
	{
		if (language == null) {
			nullCheckFailed(45);
		}
		if (cancelToken == null) {
			nullCheckFailed(46);
		}

		threadGuard.end();
		CancellationException2.throwIfCancelled(cancelToken);

		DiffViewModel currentContents;
		DiffViewModel contents;
		DiffOptions newOptions;
		synchronized (lock) {
			if (this.contents != null && !acceptsContents(this.contents.contents)) {
				return false;
			}

			CompareOptions compareLanguage = options.getCompareOptions();
			boolean           hasDeletions = options.getMoveDetection().getValue();
			if (compareLanguage.equals(state.compareAlgorithm)
					&& language == state.syntaxLanguage
					&& hasDeletions == state.moveDetection)
			{
				return false;
			}

			newOptions = new DiffOptions(
						state.segments,
						compareLanguage,
						language,
						state.compact,
						state.compactParams,
						state.preserveVisibleLines,
						hasDeletions);
			state = newOptions;

			currentContents = this.contents;
			contents        = currentContents;
			if (contents == null) {
				return false;
			}
		}

		DiffViewModel unused = computeContents(
						currentContents.getContents(), 
						currentContents.annotations, 
						newOptions, 
						currentContents,
						currentContents.version,
						new Object(),
						newOptions.syntaxLanguage,
						newOptions.compareAlgorithm,
						null,
						cancelToken);

		synchronized (lock) {
			if (cancelToken.isCancelled()) {
				return false;
			}
			if (!setContents(unused, contents)) {
				return false;
			}
		}

		listener.runAsync(unused.key);
		return true;
	}

	/**
	 * Applies a change to the current contents.
	 * 
	 * @param move how the selection needs to be changed
	 * @return {@code true} if the change was applied, {@code false} otherwise
	 */
	public final boolean applyChange(@NotNull ActionKind move) {
		if (move == null) {
			nullCheckFailed(47);
		}

		threadGuard.end();
		while (true) {
			DiffViewModel snapshot;
			synchronized (lock) {
				if (!state.moveDetection) {
					return false;
				}

				snapshot = contents;
				if (!isCurrent(snapshot, move.getToken())) {
					return false;
				}
			}

			DiffViewModel res = withSelection(snapshot, move);
			synchronized (lock) {
				if (contents == snapshot) {
					return setContents(res, snapshot);
				}

				if (!isCurrent(contents, move.getToken())) {
					return false;
				}
			}
		}
	}

	/**
	 * Replaces the current contents with contents from the given reader. When no reader is supplied,
	 * the model will be cleared.
	 * 
	 * @param contents provides contents to be inserted into model
	 * @param contentsOptions additional options of the file to load
	 * @param mode new mode or {@code null} to keep the current mode
	 * @param fullLoad forces an update even if the contents did not change
	 * @param cancelToken tokens used for cancellation of the operation
	 * @return {@code true} if contents were set, {@code false} otherwise
	 * @throws IOException if an I/O error occurred while reading
	 * @throws CancellationException2 if the operation was cancelled
	 */
	protected final boolean readContents(
	       @Nullable FileReader contents, 
	       @NotNull ExtraData contentsOptions,
	       @Nullable Language mode, 
	       boolean noModify, 
	       boolean fullLoad,
	       @NotNull CancelToken cancelToken) 
	      throws IOException, CancellationException2 
	{
		if (contentsOptions == null) {
			nullCheckFailed(48);
		}
		if (cancelToken == null) {
			nullCheckFailed(49);
		}

		threadGuard.end();
		DiffViewModel currentContents;
		DiffOptions newOptions;
		synchronized (lock) {
			currentContents = this.contents;

			if (contents == null) {
				boolean changed = this.contents != null;
				setContents(null, null);
				return changed;
			}

			if (mode == null) {
				mode = state.syntaxLanguage;
			}

			state = new DiffOptions(
			                        state.segments,
			                        options.getCompareOptions(),
			                        mode,
			                        state.compact,
			                        state.compactParams,
			                        state.preserveVisibleLines,
			                        options.getMoveDetection().getValue());
			newOptions = state;
		}

		FileContents contents_ = contents.read(noModify);
		FileContents oldContents_ = currentContents != null ? currentContents.getContents() : null;
		if (oldContents_ != null && contents_ != null) {
			if (sameState(contents_, oldContents_)
			        && contents_.getVersionKey() == oldContents_.getVersionKey()
			        && CompareOptions.isEquivalent(currentContents.context.compareAlgorithm, newOptions.compareAlgorithm)
			        && currentContents.context.moveDetection == newOptions.moveDetection
			        && !fullLoad)
			{
				return false;
			}
		}

		threadGuard.end();
		DiffViewModel currentContents2 = contents_ != null ? computeContents(
			contents_, 
			contentsOptions, 
			newOptions, 
			currentContents, 
			0, 
			new Object(), 
			mode, 
			newOptions.compareAlgorithm, 
			null, 
			cancelToken) : null;

		log.info("Updating contents to " + currentContents2);
		boolean changed;
		synchronized (lock) {
			CancellationException2.throwIfCancelled(cancelToken);
			changed = setContents(currentContents2, currentContents);
		}

		if (changed && currentContents2 != null) {
			listener.runAsync(currentContents2.key);
		}

		return changed;
	}

	/**
	 * Publish changes after command processing.
	 * 
	 * @param contents the changed contents
	 * @param contentsOptions  the options of the file
	 * @param mode the mode to use
	 * @param initializer allows modifying the selection before it is published, may be {@code null}.
	 * @param currentContents the contents that this publish replaces
	 * @param cancelToken tokens used for cancellation of the operation
	 * @return new contents
	 * @throws CancellationException2 if the operation was cancelled
	 */
	@Nullable
	protected final DiffViewModel updateAfterSave(
	       @Nullable FileContents contents,
	       @NotNull ExtraData contentsOptions,
	       @NotNull Language mode, 
	       @Nullable Initializer initializer,
	       @NotNull DiffViewModel currentContents,
	       @NotNull CancelToken cancelToken) 
	      throws CancellationException2 
	{
		if (contentsOptions == null) {
			nullCheckFailed(52);
		}
		if (mode == null) {
			nullCheckFailed(53);
		}
		if (currentContents == null) {
			nullCheckFailed(54);
		}
		if (cancelToken == null) {
			nullCheckFailed(55);
		}

		threadGuard.end();
		DiffViewModel  contentsResult = null;
		DiffOptions options;
		synchronized (lock) {
			if (contents == null) {
				setContents(null, currentContents);
				return null;
			}

			options = state;
		}

		try {
			contentsResult = computeContents(
			                                 contents,
			                                 contentsOptions,
			                                 options,
			                                 currentContents,
			                                 currentContents.version,
			                                 new Object(),
			                                 mode,
			                                 this.options.getCompareOptions(),
			                                 initializer,
			                                 cancelToken);
		} catch (ContinuityException ex) {
			dumpFailure("changes-view-non-continuous", contents);
			throw ex;
		}

		if (cancelToken.isCancelled()) {
			return null;
		}

		log.info("Updating contents after save to " + contentsResult);
		synchronized (lock) {
			if (!setContents(contentsResult, currentContents)) {
				return null;
			}
		}

		listener.runAsync(contentsResult.key);
		return contentsResult;
	}

	@Nullable
	protected final DiffViewModel getCurrentContents() {
		synchronized (lock) {
			return contents;
		}
	}

	/**
	 * Dumps the recent contents with the same identity and the given contents to the output directory.
	 * 
	 * @param prefix prefix of the output name
	 * @param contents the contents to dump
	 */
	private void dumpFailure(
	       @NotNull String prefix,
	       @NotNull FileContents contents)
	{
		if (prefix == null) {
			nullCheckFailed(56);
		}
		if (contents == null) {
			nullCheckFailed(57);
		}

		if (outputDir == null) {
			return;
		}

		try {
			synchronized (lock) {
				Sleeper.sleep(10L);
				String          format = prefix + "-" + System.currentTimeMillis() + "-";

				for (int i = history.size() - 1; i >= 0; i--) {
					DiffViewModel viewContents = ((DiffViewModel)history.get(i));
					FileContents oldContents = viewContents.contents;
					if (!Objects.equals(oldContents.getKey(), contents.getKey())) {
						break;
					}

					dumpContents(format + i + "-", oldContents, viewContents.relativeLines);
				}
				dumpContents(format + history.size() + "-", contents, null);
			}
		} catch (IOException ex) {
			log.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Computes the contents of the model. This method allows overriding the compare settings
	 * independent of the selected settings in the model.
	 * 
	 * @param newContents new contents to set to model
	 * @param contentsOptions the options of the file
	 * @param settings settings to use for computed state
	 * @param previous the current contents or {@code null} if none loaded
	 * @param contentsVersion version of contents
	 * @param id unique contents reference
	 * @param mode the mode to use
	 * @param compareLanguage the options to use for comparison
	 * @param initializer optional initializer used to initialize the selection
	 * @param cancelToken tokens used for cancellation of the operation
	 * @return a diff model
	 * @throws CancellationException2 if the operation was cancelled
	 */
	private DiffViewModel computeContents(
	       @NotNull FileContents newContents,
	       @NotNull ExtraData contentsOptions, 
	       @NotNull DiffOptions settings,
	       @Nullable DiffViewModel previous,
	       int contentsVersion,
	       @NotNull Object id, 
	       @NotNull Language mode, 
	       @NotNull CompareOptions compareLanguage,
	       @Nullable Initializer initializer, 
	       @NotNull CancelToken cancelToken)
	      throws CancellationException2
	{
		if (newContents == null) {
			nullCheckFailed(58);
		}
		if (contentsOptions == null) {
			nullCheckFailed(59);
		}
		if (settings == null) {
			nullCheckFailed(60);
		}
		if (id == null) {
			nullCheckFailed(61);
		}
		if (mode == null) {
			nullCheckFailed(62);
		}
		if (compareLanguage == null) {
			nullCheckFailed(63);
		}
		if (cancelToken == null) {
			nullCheckFailed(64);
		}

		threadGuard.end();
		ComputedDiff diffResult = computeDiffs(
											newContents,
											mode,
											compareLanguage,
											settings.moveDetection,
											id,
											cancelToken);
		ItemList leftContents = newContents.getLeft().getLines();
		ItemList rightContents = newContents.getRight().getLines();

		try {
			ColorSegment[][] leftLineText = ColorRenderer.render(leftContents, mode);
			ColorSegment[][] rightLineText = ColorRenderer.render(rightContents, mode);
			List       blocks_ = diffResult.getResult().getBlocks();
			int nl = leftContents.size();
			int nr = rightContents.size();
			List[]  leftEditsPerLine = newListArray(nl);
			List[] rightEditsPerLine = newListArray(nr);

			ChangeList2 changeList = diffResult.getChangeList();
			if (changeList != null) {
				changeList.distribute(
			       (index, edits) -> leftEditsPerLine[index] = edits,
			       (index, edits) -> rightEditsPerLine[index] = edits,
			       nl, nr);
			}

			ExtraData newOptions = filterOptions(contentsOptions, newContents);
			CompareResult diffResult_ = diffResult.getResult();
			DiffLayout layout = DiffLayout.create(
				leftContents, 
				rightContents, 
				leftLineText, 
				rightLineText, 
				blocks_,
			    leftEditsPerLine, 
			    rightEditsPerLine, 
			    mode, 
			    newOptions);

			Check.ensure(ItemList.copyOf(layout.getSide(Side2.LEFT)).equals(leftContents));
			Check.ensure(ItemList.copyOf(layout.getSide(Side2.RIGHT)).equals(rightContents));

			DiffViewBuilder leftUI = createSidePanelIfAllowed(newContents, Side2.LEFT);
			DiffViewBuilder rightUI = createSidePanelIfAllowed(newContents, Side2.RIGHT);

			DiffState selection = DiffState.of(
			                                        layout, 
			                                        blocks_, 
			                                        settings.compact, 
			                                        settings.compactParams);
			if (initializer != null) {
				selection = initializer.initialize(layout, selection);
			}

			return createContentsModel(
								layout, 
								newContents, 
								newOptions, 
								diffResult_, 
								diffResult.getAction(), 
								previous,
			                    contentsVersion,
			                    id, 
			                    leftUI,
			                    rightUI, 
			                    selection, 
			                    settings);
		} catch (ConsistencyException ex) {
			throw ex;
		} catch (RuntimeException ex) {
			log.error("Failure for " + newContents);
			throw stateError("computeContents", newContents.getLeft().getLines(),
			                 newContents.getRight().getLines(), settings, ex);
		}
	}

	/**
	 * Returns a copy of the given model with the moves of the given action.
	 * This operation doesn't modify the given model instance.
	 * 
	 * @param diffViewModel specifies the current contents
	 * @param actionKind specifies the moves to apply
	 * @return new view model
	 */
	@NotNull
	private DiffViewModel withSelection(
	       @NotNull DiffViewModel diffViewModel,
	       @NotNull ActionKind actionKind) 
	{
		if (diffViewModel == null) {
			nullCheckFailed(65);
		}
		if (actionKind == null) {
			nullCheckFailed(66);
		}

		List       moves = actionKind.getMoves();

		SpanIndex leftCompact = new SpanIndex(diffViewModel.leftSide.compact, 
			diffViewModel.leftSide.source, 
			diffViewModel.leftSide.reversed,
			Side2.LEFT, 
			diffViewModel.relativeLines, 
			diffViewModel.lineMap,
			moves);

		SpanIndex rightCompact = new SpanIndex(diffViewModel.rightSide.compact, 
			diffViewModel.rightSide.source, 
			diffViewModel.rightSide.reversed, 
			Side2.RIGHT, 
			diffViewModel.relativeLines, 
			diffViewModel.lineMap,
			moves);

		LineMapping linemapping2 = new LineMapping(diffViewModel.mapping.compact, 
			diffViewModel.mapping.leftRanges, 
			diffViewModel.mapping.rightRanges, 
			diffViewModel.lineMap, 
			moves);

		return new DiffViewModel(diffViewModel.contents, 
			diffViewModel.options, 
			actionKind, 
			diffViewModel.lineMap, 
			diffViewModel.annotations, 
			diffViewModel.version, 
			diffViewModel.key, 
			diffViewModel.absoluteLines, 
			diffViewModel.relativeLines, 
			leftCompact, 
			rightCompact, 
			linemapping2, 
			diffViewModel.leftText, 
			diffViewModel.rightText,
			diffViewModel.leftHighlights,
			diffViewModel.rightHighlights,
			diffViewModel.state,
			diffViewModel.context);
	}

	/**
	 * Sets a new contents as {@link #contents} field.
	 * 
	 * @param newContents contents to set
	 * @param expected required current contents to override
	 * @return true when contents were set
	 */
	private boolean setContents(
	       @Nullable DiffViewModel newContents, 
	       @Nullable DiffViewModel expected) 
	{
		Check.ensure(Thread.holdsLock(lock));

		if (log.isDebugEnabled()) {
			List<StackTraceElement> stackTrace = Arrays.asList(new Exception().getStackTrace());
			if (stackTrace.size() > 1) {
				stackTrace = stackTrace.subList(1, stackTrace.size());
			}
			if (stackTrace.size() > 5) {
				stackTrace = stackTrace.subList(0, 5);
			}
			log.debug("Setting contents " + newContents + " ["
			                  + stackTrace.stream().map(element -> {
				                  String className = element.getClassName();
				                  return className.substring(className.lastIndexOf(".") + 1) 
				                                  + "." + element.getMethodName() + ":" + element.getLineNumber();
			                  }).collect(Collectors.joining(",")) + "]");
		}

		if (expected != null && expected != this.contents) {
			log.warn("Skipping update of obsolete contents " + this.contents
			                 + ", current contents: " + this.contents);
			return false;
		}

		if (newContents != null && !acceptsContents(newContents.contents)) {
			return false;
		}

		if (outputDir != null && this.contents != null) {
			history.add(this.contents);
		}

		if (newContents == null) {
			history.clear();
		}

		while (history.size() > 5) {
			history.removeFirst();
		}

		this.contents = newContents;
		return true;
	}

	@Nullable
	private DiffViewBuilder createSidePanelIfAllowed(
	       FileContents contents, 
	       @NotNull Side2 side)
	{
		if (side == null) {
			nullCheckFailed(67);
		}

		if (side.isLeft() && !contents.ignoresSpaces) {
			return null;
		}
		if (side.isRight() && !contents.ignoresCase) {
			return null;
		}

		LineContents file = side.isLeft() ? contents.leftContents : contents.rightContents;
		if (file.isMissing()) {
			return null;
		}

		return createSidePanel(side, contents);
	}

	/**
	 * Computes the actions for the given blocks, cancelled when the contents are no longer accepted.
	 * 
	 * @param contentsID the contents being compared
	 * @param yAxis the left file content 
	 * @param x the right file content 
	 * @param lexer language of content
	 * @param language the blocks
	 * @param contents the compare options
	 * @param token the token passed to the listener
	 * @return the actions required
	 */
	@NotNull
	private ActionKind computeResult(
	       @NotNull FileContents contentsID,
	       @NotNull ItemList yAxis,
	       @NotNull ItemList x,
	       @NotNull Language lexer,
	       @NotNull List      language,
	       @NotNull CompareOptions contents,
	       @NotNull Object token)
	{
		if (contentsID == null) {
			nullCheckFailed(68);
		}
		if (yAxis == null) {
			nullCheckFailed(69);
		}
		if (x == null) {
			nullCheckFailed(70);
		}
		if (lexer == null) {
			nullCheckFailed(71);
		}
		if (language == null) {
			nullCheckFailed(72);
		}
		if (contents == null) {
			nullCheckFailed(73);
		}
		if (token == null) {
			nullCheckFailed(74);
		}

		try {
			return computeResultFrom(
				contentsID, 
				yAxis, 
				x,
				lexer, 
				language, 
				contents, 
				token,
				contents2 -> {
					if (!acceptsContents(contentsID)) {
						throw new CancelledException();
					}
				});
		} catch (CancelledException ex) {
			throw new BootstrapException(ex);
		}
	}

	/**
	 * Compares both sides of the given contents.
	 * 
	 * @param contentsID the contents being compared
	 * @param lexer language of content
	 * @param language the compare options
	 * @param contents whether the listener detects actions
	 * @param token the token passed to the listener
	 * @param cancelToken tokens used for cancellation of the operation
	 * @return the diff result, never {@code null}
	 * @throws CancellationException2 if the operation was cancelled
	 */
	@NotNull
	private ComputedDiff computeDiffs(
	       @NotNull FileContents contentsID,
	       @NotNull Language lexer,
	       @NotNull CompareOptions language,
	       boolean contents,
	       @NotNull Object token,
	       @NotNull CancelToken cancelToken)
	      throws CancellationException2
	{
		if (contentsID == null) {
			nullCheckFailed(75);
		}
		if (lexer == null) {
			nullCheckFailed(76);
		}
		if (language == null) {
			nullCheckFailed(77);
		}
		if (token == null) {
			nullCheckFailed(78);
		}
		if (cancelToken == null) {
			nullCheckFailed(79);
		}

		try {
			Monitor2 markers = contents_ -> {
				if (!cancelToken.isCancelled() && acceptsContents(contentsID)) {
					return;
				}

				throw new CancelledException();
			};

			FileContents2 fileComparison = diffText(
				contentsID.getLeft(), 
				contentsID.getRight(), 
				lexer, 
				lexer, 
				language, 
				markers);
			if (fileComparison == null) {
				return new ComputedDiff(
				new CompareResult(null, language), null,
				ActionKind.NONE);
			}

			ActionKind action = contents ? listener 
				.detect(token, filterResult(
					      contentsID, 
					      fileComparison, 
					      lexer, 
					      language, 
					      markers), 
					   markers) : ActionKind.NONE;
			return new ComputedDiff(
									new CompareResult(fileComparison.getChanges(), language),
									fileComparison.getChangeList(),
									action);
		} catch (CancelledException ex) {
			throw new CancellationException2(ex);
		}
	}

	/**
	 * Computes the actions for the given blocks. If the sides can't be prepared for the given
	 * language, the plain language is used.
	 * 
	 * @param contentsID the file contents
	 * @param yAxis the left lines
	 * @param x the right lines
	 * @param lexer the comparison language of the result
	 * @param language the blocks
	 * @param contents the compare options
	 * @param token current contents token
	 * @param monitor monitor used to check for cancellation
	 * @return the actions required, never {@code null}
	 * @throws CancelledException if the operation was cancelled
	 */
	@NotNull
	private ActionKind computeResultFrom(
	       @NotNull FileContents contentsID,
	       @NotNull ItemList yAxis,
	       @NotNull ItemList x,
	       @NotNull Language lexer,
	       @NotNull List      language,
	       @NotNull CompareOptions contents,
	       @NotNull Object token,
	       @NotNull Monitor2 monitor) 
	      throws CancelledException 
	{
		if (contentsID == null) {
			nullCheckFailed(80);
		}
		if (yAxis == null) {
			nullCheckFailed(81);
		}
		if (x == null) {
			nullCheckFailed(82);
		}
		if (lexer == null) {
			nullCheckFailed(83);
		}
		if (language == null) {
			nullCheckFailed(84);
		}
		if (contents == null) {
			nullCheckFailed(85);
		}
		if (token == null) {
			nullCheckFailed(86);
		}
		if (monitor == null) {
			nullCheckFailed(87);
		}

		if (language.isEmpty()) {
			ActionKind              none = ActionKind.NONE;
			if (none == null) {
				nullCheckFailed(88);
			}

			return none;
		}

		AlignmentStrategy comparator = contents.createComparator(TextDiffer.areCompatible(yAxis, x));
		DocumentSide oldMetadata_ = null;
		DocumentSide              oldContents_ = null;

		try {
			oldMetadata_ = DocumentSide.create(yAxis, lexer);
			oldContents_ = DocumentSide.create(x, lexer);
		} catch (ConsistencyException ex) {
			return computeResultFrom(contentsID, yAxis, x, Language.None,
			                  language, contents, token, monitor);
		}

		List list = new ArrayList(language);
		FileContents2  unused = new FileContents2(oldMetadata_, oldContents_, list,
		                                 new ChangeList2(Collections.emptyList()),
		                                 comparator);
		FileContents2 pairsObject = unused;

		ActionKind result = listener.detect(token,
		                                         filterResult(contentsID,
		                                                      pairsObject, 
		                                                      lexer,
		                                                      contents, 
		                                                      monitor),
		                                         monitor);
		if (result == null) {
			nullCheckFailed(89);
		}

		return result;
	}

	@Nullable
	private static List computeBlocks(
	       @NotNull LineContents leftTracer,
	       @NotNull LineContents rightTracer, 
	       @NotNull CompareOptions settings,
	       @NotNull Monitor2 markers)
	       throws CancelledException
	{
		if (leftTracer == null) {
			nullCheckFailed(90);
		}
		if (rightTracer == null) {
			nullCheckFailed(91);
		}
		if (settings == null) {
			nullCheckFailed(92);
		}
		if (markers == null) {
			nullCheckFailed(93);
		}

		markers.checkCancelled(0);
		if (leftTracer.getValidity() == ContentsState.INVALID || rightTracer.getValidity() == ContentsState.INVALID) {
			return null;
		}

		if (!binaryDiffSetting.isEnabled() && (leftTracer.isBinary() || rightTracer.isBinary())) {
			return null;
		}
		if (leftTracer.isBinary() != rightTracer.isBinary()) {
			return null;
		}

		ItemList oldContents = leftTracer.getLines();
		ItemList newContents = rightTracer.getLines();
		if (leftTracer.getValidity() == ContentsState.MISSING || rightTracer.getValidity() == ContentsState.MISSING) {
			int startLine = leftTracer.getValidity() == ContentsState.MISSING ? 0 : leftTracer.getLineCount();
			int added = rightTracer.getValidity() == ContentsState.MISSING ? 0 : rightTracer.getLineCount();
			return startLine == 0 && added == 0 ? List.of() : List.of(new MergedRange(0, startLine - 1, 0, added - 1));
		}

		TextComparisonFactory factory = new TextComparisonFactory(oldContents, newContents);
		ComparisonSettings getDuration = ComparisonSettings.DEFAULT;
		DiffOptions2 diffOptions2 = settings.getBlockBuildOptions();
		DiffRunner comparer = new DiffRunner(factory, getDuration, markers, diffOptions2.getRefineBlocks());
		return comparer.run();
	}

	private static boolean isCurrent(@Nullable DiffViewModel contents, @NotNull Object token) {
		if (token == null) {
			nullCheckFailed(94);
		}

		return contents != null && contents.key == token;
	}

	/**
	 * Dumps a contents to the output directory.
	 * 
	 * @param prefix prefix of the output name
	 * @param newContents the contents to dump
	 * @param comparison   comparison result to save
	 * @throws IOException if an I/O error occurred
	 */
	private static void dumpContents(
	       @NotNull String prefix, 
	       @NotNull FileContents newContents,
	       @Nullable List comparison) 
	      throws IOException 
	{
		if (prefix == null) {
			nullCheckFailed(95);
		}
		if (newContents == null) {
			nullCheckFailed(96);
		}

		StringBuilder buf = new StringBuilder();
		buf.append("IDENTITY     : ").append(newContents.getKey()).append("\n");
		buf.append("LEFT CHARSET : ").append(newContents.leftCharset).append("\n");
		buf.append("RIGHT CHARSET: ").append(newContents.rightCharset).append("\n");

		if (comparison != null) {
			buf.append("BLOCKS").append("\n");

			for (DiffRange diffRange : (List<DiffRange>)comparison) {
				buf.append("[");
				buf.append(diffRange.getLeftStart());
				buf.append("-");
				buf.append(diffRange.getLeftEnd());
				buf.append("] -> [");
				buf.append(diffRange.getRightStart());
				buf.append("-");
				buf.append(diffRange.getRightEnd());
				buf.append("] ");
				buf.append(diffRange.getKind());
				buf.append("\n");
			}
		}
		Files.writeString(outputDir.resolve(prefix + "header.txt"), buf.toString());

		writeText(newContents.leftContents, outputDir.resolve(prefix + "left.txt"));
		writeText(newContents.rightContents, outputDir.resolve(prefix + "right.txt"));
	}

	private static void writeText(
	       @NotNull LineContents contents,
	       @NotNull Path file)
	      throws IOException 
	{
		if (contents == null) {
			nullCheckFailed(97);
		}
		if (file == null) {
			nullCheckFailed(98);
		}

		StringBuilder          content = new StringBuilder();
		ItemList itemList = contents.getLines();

		for (int i = 0; i < itemList.size(); i++) {
			content.append(itemList.get(i));
		}

		Files.writeString(file, content.toString());
	}

	private static Object buildContents(
	       @Nullable WriterFactory leftWriterFactory, 
	       @Nullable WriterFactory rightWriterFactory,
	       @Nullable Labels leftMetadataSource,
	       @Nullable Labels rightMetadataSource,
	       @Nullable Labels leftFallback, 
	       @Nullable Labels rightFallback, 
	       boolean leftChecksStat, 
	       boolean rightChecksStat,
	       @NotNull FileContentsFactory contentsFactory, 
	       boolean forceLoad, 
	       LineContents leftTracer,
	       LineContents rightTracer)
	{
		if (contentsFactory == null) {
			nullCheckFailed(99);
		}

		Labels leftMetadata = leftTracer.lineEnding;
		Labels rightMetadata = rightTracer.lineEnding;
		LineSeparatorWriter leftLineSeparatorWriter = leftMetadata.supplyLineSeparatorWriter();
		LineSeparatorWriter rightLineSeparatorWriter = rightMetadata.supplyLineSeparatorWriter();
		if (needsLineSeparator(leftTracer)) {
			if (leftLineSeparatorWriter == null && leftFallback != null) {
				leftLineSeparatorWriter = leftFallback.supplyLineSeparatorWriter();
			}
			if (leftLineSeparatorWriter == null && rightLineSeparatorWriter != null) {
				leftLineSeparatorWriter = rightLineSeparatorWriter;
			}
		}
		if (needsLineSeparator(rightTracer)) {
			if (rightLineSeparatorWriter == null && rightFallback != null) {
				rightLineSeparatorWriter = rightFallback.supplyLineSeparatorWriter();
			}
			if (rightLineSeparatorWriter == null && leftLineSeparatorWriter != null) {
				rightLineSeparatorWriter = leftLineSeparatorWriter;
			}
		}

		boolean         writersGiven = leftLineSeparatorWriter != null && rightLineSeparatorWriter != null;
		String mixedLineEndingsReason = leftMetadata != Labels.MIXED && rightMetadata != Labels.MIXED ? null
		                                                                                      : "Not editable because of mixed line-endings.";
		Labels        leftMetadataTarget = leftMetadataSource != null ? leftMetadataSource : leftMetadata;
		Labels       rightMetadataTarget = rightMetadataSource != null ? rightMetadataSource : rightMetadata;

		return contentsFactory.createFileContents(
			leftTracer, 
			rightTracer,
			leftTracer.isValid() && writersGiven && leftChecksStat,
			rightTracer.isValid() && writersGiven && rightChecksStat,
			mixedLineEndingsReason, 
			leftWriterFactory,
			rightWriterFactory,
			leftLineSeparatorWriter, 
			rightLineSeparatorWriter,
			leftMetadata,
			rightMetadata,
			leftMetadataTarget,
			rightMetadataTarget,
			leftMetadataSource,
			rightMetadataSource,
			forceLoad);
	}

	/**
	 * Loads one side of the file.
	 * 
	 * @param loadPartially when {@code true}, neither the file info nor the size limit are used
	 * @return contents of the file
	 * @throws IOException when an I/O error occurs.
	 * @throws CancellationException2 when the operation is cancelled
	 */
	@NotNull
	private static LineContents loadSide(
	       @NotNull Repository repository, 
	       @NotNull ReaderFactory fileRef,
	       @Nullable ContentSource fileTarget,
	       @Nullable Labels metadataSource,
	       @NotNull CancelToken cancellationToken,
	       boolean loadPartially)
	      throws IOException, CancellationException2
	{
		if (repository == null) {
			nullCheckFailed(100);
		}
		if (fileRef == null) {
			nullCheckFailed(101);
		}
		if (cancellationToken == null) {
			nullCheckFailed(102);
		}

		int            maxFileSize = !loadPartially ? propSource.getValue() : 0;
		LoadedFile file = LoadedFile.load(
			fileRef, 
			fileTarget, 
			metadataSource,
			!loadPartially ? repository.getFileInfo(fileRef, fileTarget) : null, 
			false, 
			maxFileSize, 
			cancellationToken);
		return new LineContents(
			file.getText(), 
			file.isBinary(),
			file.getEncoding(), 
			fileTarget == null ? ContentsState.MISSING : ContentsState.VALID,
			file.getLineEnding());
	}

	/**
	 * Creates a new model for the given layout and contents.
	 * 
	 * @param view the layout
	 * @param contents the file contents
	 * @param contentsOptions the options of the file
	 * @param blocks the compare result
	 * @param move the detected actions
	 * @param old the previous model or {@code null}
	 * @param contentsVersion the version of the contents
	 * @param contentsMarker an internal identification of the model
	 * @param leftView  left panel or {@code null} if no left panel is present.
	 * @param rightView  right panel or {@code null} if no right panel is present.
	 * @param selection the selection
	 * @param compareSetting the settings used
	 * @return a new model
	 */
	@NotNull
	private static DiffViewModel createContentsModel(
	       @NotNull DiffLayout view,
	       @NotNull FileContents contents,
	       @NotNull ExtraData contentsOptions,
	       CompareResult blocks,
	       @NotNull ActionKind move,
	       @Nullable DiffViewModel old,
	       int contentsVersion,
	       @NotNull Object contentsMarker,
	       @Nullable DiffViewBuilder leftView,
	       @Nullable DiffViewBuilder rightView, 
	       @NotNull DiffState selection, 
	       @NotNull DiffOptions compareSetting)
	{
		if (view == null) {
			nullCheckFailed(106);
		}
		if (contents == null) {
			nullCheckFailed(107);
		}
		if (contentsOptions == null) {
			nullCheckFailed(108);
		}
		if (move == null) {
			nullCheckFailed(109);
		}
		if (contentsMarker == null) {
			nullCheckFailed(110);
		}
		if (selection == null) {
			nullCheckFailed(111);
		}
		if (compareSetting == null) {
			nullCheckFailed(112);
		}

		List oldBlocks = contents.getLeft().getValidity() != ContentsState.MISSING && contents.getRight().getValidity() != ContentsState.MISSING
		                                ? blocks.getBlocks()
		                                : null;
		boolean isReplaced =
		             old != null ? old.contents.isCompatibleWith(contents) : false;

		SideData mapping2 = view.getSideData(Side2.LEFT);
		SideData linemapping2 = view.getSideData(Side2.RIGHT);
		SideData linemapping = view.getCenterData();

		CompactDiffData data2 = buildSide(mapping2, selection,
		                                  isReplaced ? old.leftSide.spanLookup
		                                             : new ChunkLookup(compareSetting.segments),
		                                  true, false);
		CompactDiffData data3 = buildSide(linemapping2, selection,
		                                  isReplaced ? old.rightSide.spanLookup
		                                             : new ChunkLookup(compareSetting.segments),
		                                  false, true);
		CompactDiffData compact = buildSide(linemapping, selection,
		                                  isReplaced ? old.mapping.compactor
		                                             : new ChunkLookup(compareSetting.segments),
		                                  true, true);
		Check.ensure(Arrays.equals(data2.dataToRightIndex, data2.leftMapping));
		Check.ensure(Arrays.equals(data3.dataToRightIndex, data3.rightMapping));

		List     moves = move.getMoves();
		List     leftBlocks = createChangeBlocks(oldBlocks, data2, data3,
		                                         () -> compareSetting.toString());
		List   leftSequenceBlocks = ((List<DiffRange>)leftBlocks).stream()
		                                                 .filter(block -> block.getKind() != ChangeKind.unchanged)
		                                                 .collect(Collectors.toList());
		List     centerBlocks = createSideBlocks(oldBlocks, compact);
		List   sequenceBlocks = ((List<DiffSegment>)centerBlocks).stream()
		                                          .filter(seg -> seg.getKind() != ChangeKind.unchanged)
		                                          .collect(Collectors.toList());
		BlockIndex     leftIndex = indexBlocks(leftSequenceBlocks, Side2.LEFT,
		                                       data2.lineTexts.length);
		BlockIndex    rightIndex = indexBlocks(leftSequenceBlocks,
		                                       Side2.RIGHT,
		                                       data3.lineTexts.length);

		SpanIndex    leftLayout = new SpanIndex(data2, leftIndex, leftView != null,
		                                            Side2.LEFT, leftBlocks, view,
		                                            moves);
		SpanIndex    rightLayout = new SpanIndex(data3, rightIndex, rightView != null,
		                                            Side2.RIGHT, leftBlocks,
		                                            view, moves);
		LineMapping linemapping3 = new LineMapping(compact, centerBlocks, sequenceBlocks,
		                                          view, moves);

		return new DiffViewModel(contents, blocks, move, view,
		                         contentsOptions, contentsVersion, contentsMarker,
		                         leftSequenceBlocks,
		                         leftBlocks, leftLayout, rightLayout, linemapping3,
		                         TextSource.fromSource(view, Side2.LEFT),
		                         TextSource.fromSource(view, Side2.RIGHT), leftView,
		                         rightView, selection, compareSetting);
	}

	/**
	 * Indexes sequence blocks, so that for a given line information can be retrieved quickly.
	 * 
	 * @param partitions  sequence blocks
	 * @param side the relevant side
	 * @param lineCount number of lines on the relevant side
	 * @return a new index
	 */
	private static BlockIndex indexBlocks(
	       @Nullable List partitions, 
	       @NotNull Side2 side, 
	       int lineCount) 
	{
		if (side == null) {
			nullCheckFailed(113);
		}

		BlockIndex starts = BlockIndex.create();
		if (partitions == null) {
			return starts;
		}

		for (DiffRange partition : (List<DiffRange>)partitions) {
			int start = partition.getStart(side);
			int end = partition.getEnd(side);

			Check
				.ensure(start >= 0 && start <= lineCount && end >= 0 && end <= lineCount);
			if (end <= start) {
				if (start < lineCount) {
					starts.add(start, partition);
				}

				if (end > 0) {
					starts.add(end - 1, partition);
				}
			} else {
				for (int i = start; i < end; i++) {
					starts.add(i, partition);
				}
			}
		}

		return starts;
	}

	@NotNull
	private static ExtraData filterOptions(
	       @NotNull ExtraData contentsOptions,
	       @NotNull FileContents contents) 
	{
		if (contentsOptions == null) {
			nullCheckFailed(114);
		}
		if (contents == null) {
			nullCheckFailed(115);
		}

		if (contents.leftContents.isMissing() && !contentsOptions.getPrimary().isEmpty()
		            || contents.rightContents.isMissing() && !contentsOptions.getSecondary().isEmpty())
		{
			return ExtraData.EMPTY;
		}

		return contentsOptions;
	}

	private static boolean needsLineSeparator(LineContents text) {
		ItemList lines = text.getLines();
		return lines.isEmpty()
		               || lines.size() == 1 && !Labels.isTerminated(lines.get(0));
	}

	private static boolean sameText(LineContents left, LineContents right) {
		return left.lines.equals(right.lines) && left.isBinary() == right.isBinary()
		               && left.getEncoding() == right.getEncoding()
		               && left.getValidity() == right.getValidity();
	}

	private static boolean sameState(FileContents left, FileContents right) {
		if (!Objects.equals(left.getKey(), right.getKey())) {
			return false;
		}

		return sameText(left.getLeft(), right.getLeft())
		               && sameText(left.getRight(), right.getRight());
	}

	/**
	 * Creates a default selection for the given contents.
	 * 
	 * @param contents the contents
	 * @param compareSettings the settings used
	 * @return a selection, never {@code null}
	 */
	@NotNull
	private static DiffState createSelection(
	       DiffViewModel contents,
	       DiffOptions compareSettings)
	{
		DiffState selection = DiffState.of(contents.lineMap, contents.options.getBlocks(),
		                                         compareSettings.compact, compareSettings.compactParams);
		if (selection == null) {
			nullCheckFailed(116);
		}

		return selection;
	}

	/**
	 * Converts the lines of one side to compact lines suitable for drawing. Lines that are not
	 * included in the selection are replaced by a single gap line.
	 * 
	 * @param view the data of the side
	 * @param view2 the selection
	 * @param lookup the chunks to remap or {@code null}
	 * @param hasLeftNumbers whether left line numbers are mapped
	 * @param hasRightNumbers whether right line numbers are mapped
	 */
	@NotNull
	private static CompactDiffData buildSide(
	       @NotNull SideData view, 
	       @NotNull DiffState view2,
	       @Nullable ChunkLookup lookup, 
	       boolean hasLeftNumbers, 
	       boolean hasRightNumbers) 
	{
		if (view == null) {
			nullCheckFailed(117);
		}
		if (view2 == null) {
			nullCheckFailed(118);
		}

		int nl = view.getLineCount();

		List    lines = new ArrayList();
		List texts = new ArrayList();

		List<Integer> extra = new ArrayList<>();
		List    overrides = new ArrayList();

		int[]                  leftNumbers = hasLeftNumbers ? newIntArray(
		                                                           view.getLeftLineCount(), -1) : null;
		int[]                  rightNumbers = hasRightNumbers ? newIntArray(
		                                                            view.getRightLineCount(), -1) : null;
		int[]                  numbers = newIntArray(view.getLineCount(), -1);
		BitSet selectedLines = new BitSet(nl);
		int                    skipFrom = -1;
		boolean                  hasHighlightOverrides = false;

		for (int line = 0; line < nl; line++) {
			int        id = view.getId(line);
			boolean selected = view2.includes(id);
			selectedLines.set(line, selected);
			if (!selected) {
				if (skipFrom == -1) {
					skipFrom = line;
				}

				continue;
			}

			addGapBlock(skipFrom, line, nl, lines, extra, texts, overrides, view,
			            leftNumbers, rightNumbers, numbers);
			skipFrom = -1;

			recordSide(line, view, leftNumbers, texts.size(), Side2.LEFT);

			recordSide(line, view, rightNumbers, texts.size(), Side2.RIGHT);

			numbers[line] = texts.size();

			Object[] allOverrides = view.getOverrides(line);
			String  plainText = view.getText(line);
			boolean isVirtual = false;
			if (line < nl - 1 && !endsWithNewline(plainText)) {
				Check.ensure(view.getLeftLine(line) == -1
				                || view.getLeftLine(line) == view.getLeftLineCount() - 1
				                || view.getRightLine(line) == -1
				                || view.getRightLine(line) == view.getRightLineCount() - 1);
				isVirtual = true;
			} else if (allOverrides.length > 0 && !endsWithNewline(plainText)) {
				isVirtual = true;
			}

			lines.add(DiffLine.text);
			extra.add(id);
			appendLine(plainText, texts, isVirtual);

			overrides.add(null);
			int       count = allOverrides.length;
			for (int i = 0; i < count; i++) {
				Object             override = allOverrides[i];
				lines.add(DiffLine.meta);
				extra.add(-1);
				appendLine("", texts, i < count - 1 || line < nl - 1);
				overrides.add(override);
				hasHighlightOverrides = true;
			}
		}

		addGapBlock(skipFrom, nl, nl, lines, extra, texts, overrides, view,
		            leftNumbers, rightNumbers, numbers);

		int        nc = lines.size();
		int[]            mapping2 = mapIndex(numbers, nc, hasHighlightOverrides);
		ChunkLookup lookup2 = lookup != null
		                          ? remapHighlights(lookup, nc, numbers, mapping2)
		                          : null;

		return new CompactDiffData(nc, (DiffLine[])lines.toArray(size -> new DiffLine[size]), extra.stream()
		                .mapToInt(Integer::intValue).toArray(),
		                mapping2, numbers, (String[])texts.toArray(size -> new String[size]), overrides
		                                .toArray(new Object[overrides.size()]),
		                leftNumbers, rightNumbers, selectedLines, lookup2);
	}

	@NotNull
	private static ChunkLookup remapHighlights(
	       @NotNull ChunkLookup lookup0,
	       int nc, 
	       @NotNull int[] compactLineNumbers,
	       int[] compactToFullMap) 
	{
		if (lookup0 == null) {
			nullCheckFailed(119);
		}
		if (compactLineNumbers == null) {
			nullCheckFailed(120);
		}

		ChunkLookup              lookup = new ChunkLookup(lookup0.keys);
		for (TextLabel key : (List<TextLabel>)lookup0.keys) {
			ChunkPosition info = lookup0.findChunk(key);
			if (info == null) {
				continue;
			}

			int line = Math.min(info.line,
			                          compactLineNumbers.length - 1);
			int i = compactLineNumbers[line];

			Check.ensure(i < nc);

			int breakSize = info.lineCount;
			while (i < compactToFullMap.length - 1 && breakSize > 0 && compactToFullMap[i + 1] == -1) {
				i++;
				breakSize--;
			}

			lookup.addChunk(key, i, line, info.lineCount);
		}

		if (lookup == null) {
			nullCheckFailed(121);
		}

		return lookup;
	}

	/**
	 * Reverse maps the given indices: the result holds for each index in {@code 0..nc-1} the first
	 * position at which it occurs in {@code indices}, or {@code -1} if it does not occur.
	 * 
	 * @param indices the compact index for each full line
	 * @param nc number of compact indices
	 * @param split whether compact indices without a full line are allowed
	 * @return the reverse mapping
	 */
	private static int[] mapIndex(
	       int[] indices, 
	       int nc, 
	       boolean split) 
	{
		int[]            map = newIntArray(nc, -1);
		for (int i = 0; i < indices.length; i++) {
			int ncIndex = indices[i];
			Check.ensure(ncIndex >= 0);

			Check.ensure(
								split || i == 0
								                || indices[i] <= indices[i - 1] + 1);
			if (map[ncIndex] == -1) {
				map[ncIndex] = i;
			}
		}

		for (int i = 1; i < map.length; i++) {
			int index = map[i];
			Check.ensure(
								split && index == -1
								                || index >= 0 && map[i - 1] < index);
		}

		return map;
	}

	private static void recordSide(
	       int line,
	       @NotNull SideData view, 
	       @Nullable int[] leftNumbers, 
	       int id, 
	       @NotNull Side2 side) 
	{
		if (view == null) {
			nullCheckFailed(122);
		}
		if (side == null) {
			nullCheckFailed(123);
		}

		if (leftNumbers == null) {
			return;
		}
		if (line < 0 || line >= view.getLineCount()) {
			return;
		}

		int              number = side.isLeft() ? view.getLeftLine(line)
		                                                  : view.getRightLine(line);
		if (number < 0) {
			return;
		}

		Check.ensure(leftNumbers[number] == -1);
		leftNumbers[number] = id;
	}

	/**
	 * Adds a virtual line to fill a number of gaps. The line contains no text but extra information of the type
	 * {@code DiffSegment} that specifies the number and range of lines it replaces.
	 * 
	 * @param skipFrom the start of the gap
	 * @param to one past the end of the gap
	 * @param nl number of lines of the side
	 * @param lines a list with types of lines
	 * @param extra a list with line ids
	 * @param meta a list with texts
	 * @param overrides markers list for adding new marker
	 */
	private static void addGapBlock(
	       int skipFrom, 
	       int to,
	       int nl, 
	       @NotNull List       lines, 
	       @NotNull List       extra,
	       @NotNull List meta, 
	       @NotNull List    overrides, 
	       @NotNull SideData view, 
	       @Nullable int[] leftNumbers,
	       @Nullable int[] rightNumbers, 
	       @NotNull int[]          numbers) 
	{
		if (lines == null) {
			nullCheckFailed(124);
		}
		if (extra == null) {
			nullCheckFailed(125);
		}
		if (meta == null) {
			nullCheckFailed(126);
		}
		if (overrides == null) {
			nullCheckFailed(127);
		}
		if (view == null) {
			nullCheckFailed(128);
		}
		if (numbers == null) {
			nullCheckFailed(129);
		}

		if (skipFrom == -1) {
			return;
		}

		int              lineCount = to - skipFrom;
		if (lineCount < 1) {
			return;
		}

		boolean             atEnd = to < nl;

		int id = meta.size();
		if (leftNumbers != null) {
			for (int i = skipFrom; i < to; i++) {
				int number = view.getLeftLine(i);
				if (number >= 0) {
					leftNumbers[number] = id;
				}
			}
		}
		if (rightNumbers != null) {
			for (int i = skipFrom; i < to; i++) {
				int number = view.getRightLine(i);
				if (number >= 0) {
					rightNumbers[number] = id;
				}
			}
		}
		for (int i = skipFrom; i < to; i++) {
			numbers[i] = id;
		}

		lines.add(DiffLine.meta);
		extra.add(-1);
		appendLine("", meta, atEnd);

		overrides.add(new HiddenLines(to - skipFrom, skipFrom, to));
	}

	private static boolean endsWithNewline(String text) {
		return text.endsWith("\n") || text.endsWith("\r")
		               || text.endsWith("\r\n");
	}

	private static void appendLine(String text, List list, boolean newline) {
		if (list.isEmpty()) {
			if (!newline) {
				list.add(text);
			} else {
				list.add(text + "\n");
			}

			return;
		}

		String lastNewlines = LineEndingUtil
			.getTrailingNewlines((String)list.getLast());
		if (newline) {
			list.add(text + lastNewlines);
		} else {
			if (lastNewlines.endsWith("\r") && text.equals("\n")) {
				log
					.warn(
						"Adjusting line from \\n to \\r, to be compatible with SWT StyledText.");
				list.add("\r");
			} else {
				Check.ensure(!lastNewlines.endsWith("\r") || !text.startsWith("\n"));
				list.add(text);
			}
		}
	}

	@NotNull
	private static int[] newIntArray(
	       int size,
	       int value)
	{
		int[] array = new int[size];
		Arrays.fill(array, value);
		if (array == null) {
			nullCheckFailed(130);
		}

		return array;
	}

	/**
	 * Converts the sequence blocks to blocks on the compact lines of both sides.
	 * 
	 * @param compareResult the sequence blocks or {@code null} if the contents were not compared
	 * @param left view holding the left side data
	 * @param right view holding the right side data
	 * @param messageSupplier provides the configuration for error messages
	 * @return the blocks, a single unchanged block if {@code compareResult} is {@code null}
	 */
	private static List createChangeBlocks(
	       @Nullable List compareResult, 
	       CompactDiffData left,
	       CompactDiffData right, 
	       Supplier      messageSupplier) 
	{
		int[]                  leftNumbers = left.leftMapping;
		int        leftLinesCount = left.trailingEmptyIndex;
		int[]                  rightNumbers = right.rightMapping;
		int        rightLinesCount = right.trailingEmptyIndex;

		if (compareResult == null) {
			return Collections.singletonList(new DiffRange(0, leftLinesCount, 0,
			                                                   rightLinesCount,
			                                                   ChangeKind.unchanged,
			                                                   null));
		}

		List diffBlocks = new ArrayList();
		int               lastLeftCompact = -1;
		int               lastRightCompact = -1;

		for (ChangeRange diffBlock : (List<ChangeRange>)compareResult) {
			int leftFrom = diffBlock.leftStart();
			int rightFrom = diffBlock.rightStart();

			int leftTo = diffBlock.leftEnd();
			int rightTo = diffBlock.rightEnd();

			Check
				.verify(
						!validateResults
						                || isVisible(left, leftFrom, leftTo),
						"createChangeSideBlocks.leftCompactResultVisibility");

			Check
				.verify(
						!validateResults
						                || isVisible(right, rightFrom, rightTo),
						"createChangeSideBlocks.rightCompactResultVisibility");

			int         leftBlockLines = leftTo - leftFrom + 1;
			int        rightBlockLines = rightTo - rightFrom + 1;

			int        leftFullFrom = toFullIndex(leftFrom, leftNumbers,
			                                           leftLinesCount);
			int        rightFullFrom = toFullIndex(rightFrom, rightNumbers,
			                                            rightLinesCount);
			Check.ensure(leftFullFrom >= 0 && rightFullFrom >= 0);
			int        leftFullTo = mapEnd(leftFrom, leftTo, leftFullFrom,
			                                        leftNumbers, left.dataToLeftIndex);
			int        rightFullTo = mapEnd(rightFrom, rightTo,
			                                         rightFullFrom, rightNumbers,
			                                         right.dataToLeftIndex);

			Check
				.ensure((leftFullTo >= 0
				                || leftFullTo == -1
				                                && leftTo < leftFrom)
				                && (rightFullTo >= 0
				                                || rightFullTo == -1
				                                                && rightTo < rightFrom));

			if (leftFullFrom > lastLeftCompact + 1) {
				if (rightFullFrom <= lastRightCompact) {
					throw new ConsistencyException("rightFrom > lastRight: leftFrom="
					                    + leftFullFrom + ";leftTo="
					                    + leftFullTo + ";rightFrom="
					                    + rightFullFrom + ";rightTo="
					                    + rightFullTo + ";lastLeft="
					                    + lastLeftCompact + ";lastRight="
					                    + lastRightCompact);
				}
				diffBlocks
					.add(new DiffRange(lastLeftCompact + 1, leftFullFrom,
					                       lastRightCompact + 1,
					                       rightFullFrom, ChangeKind.unchanged,
					                       null));
			}

			ChangeKind change;
			if (leftBlockLines == 0) {
				Check.ensure(rightBlockLines > 0);
				change = ChangeKind.added;
			} else if (rightBlockLines == 0) {
				change = ChangeKind.removed;
			} else {
				change = ChangeKind.modified;
			}

			diffBlocks
				.add(new DiffRange(leftFullFrom, leftFullTo + 1, rightFullFrom,
				                       rightFullTo + 1, change,
				                       wrapBlock(diffBlock)));

			lastLeftCompact = leftFullTo;
			lastRightCompact = rightFullTo;
		}

		if (lastLeftCompact < leftLinesCount - 1) {
			if (lastRightCompact < rightLinesCount - 1) {
				diffBlocks
					.add(new DiffRange(lastLeftCompact + 1, leftLinesCount,
					                       lastRightCompact + 1,
					                       rightLinesCount,
					                       ChangeKind.unchanged, null));
			} else {
				boolean containsEmptyLastLine = "".equals(
				        left.lineTexts[left.lineTexts.length - 1]);
				Check.ensure(lastLeftCompact == -1 || containsEmptyLastLine);
			}
		}
		ChangesViewModel.checkBlocks(diffBlocks,
		                             (Function<Integer, String>)n -> "[" + left.dataToLeftIndex[n] + (left.lineData[n] != null ? "*" : "")
		                                             + "] " + TextEscaper.escape(left.lineTexts[n]),
		                             (Function<Integer, String>)n -> "[" + right.dataToLeftIndex[n] + (right.lineData[n] != null ? "*" : "")
		                                              + "] " + TextEscaper.escape(right.lineTexts[n]),
		                             () -> {
			                             StringBuilder buf = new StringBuilder();

			                             buf.append((String)messageSupplier.get());
			                             buf.append("\nSEQUENCE BLOCKS\n");
			                             for (ChangeRange block : (List<ChangeRange>)compareResult)
			                             {
				                             buf.append("leftFrom=");
				                             buf.append(block.leftStart());
				                             buf.append(";leftTo=");
				                             buf.append(block.leftEnd());
				                             buf.append(";rightFrom=");
				                             buf.append(block.rightStart());
				                             buf.append(";rightTo=");
				                             buf.append(block.rightEnd());
				                             buf.append("\n");
			                             }

			                             return buf.toString();
		                             });

		return diffBlocks;
	}

	/**
	 * Transforms sequence diffs to segments on the compact lines of a combined view.
	 * 
	 * @param result the sequence differences
	 * @param view the view data
	 */
	private static List createSideBlocks(
	       @Nullable List result, 
	       CompactDiffData view)
	{
		if (result == null) {
			return Collections.emptyList();
		}

		int[]                  leftNumbers = view.leftMapping;
		int[]                  rightNumbers = view.rightMapping;
		int        nc = view.trailingEmptyIndex;

		List segs = new ArrayList();
		int               last = 0;
		for (ChangeRange range : (List<ChangeRange>)result) {
			int        leftCompactFrom = range.leftStart();
			int        rightCompactFrom = range.rightStart();
			int        leftCompactTo = Math.min(range.leftEnd(),
			                                           leftNumbers.length - 1);
			int        rightCompactTo = Math.min(range.rightEnd(),
			                                            rightNumbers.length - 1);

			int         leftLines = leftCompactTo - leftCompactFrom + 1;
			int        rightLines = rightCompactTo - rightCompactFrom + 1;

			int        leftFullFrom = toFullIndex(leftCompactFrom, leftNumbers, nc);
			int        rightFullFrom = toFullIndex(rightCompactFrom, rightNumbers, nc);

			int        leftFullTo = mapEnd(leftCompactFrom, leftCompactTo,
			                                        leftFullFrom, leftNumbers, view.dataToLeftIndex);
			int        rightFullTo = mapEnd(rightCompactFrom, rightCompactTo,
			                                         rightFullFrom, rightNumbers,
			                                         view.dataToLeftIndex);

			int start;
			int end;
			int mod;
			ChangeKind kind;
			if (leftLines > 0 && rightLines > 0) {
				Check.ensure(leftFullFrom < rightFullTo);

				Check
					.ensure(leftFullFrom <= leftFullTo
					                && leftFullTo == rightFullFrom - 1
					                && rightFullFrom <= rightFullTo);

				start = leftFullFrom;
				mod = rightFullFrom;
				end = rightFullTo + 1;
				kind = ChangeKind.modified;
			} else if (leftLines > 0 && rightLines == 0) {
				Check.ensure(leftFullFrom <= leftFullTo);

				Check.ensure(rightFullFrom > rightFullTo);

				start = leftFullFrom;
				mod = end = leftFullTo + 1;
				kind = ChangeKind.removed;
			} else if (leftLines == 0 && rightLines > 0) {
				Check.ensure(rightFullFrom <= rightFullTo);

				Check.ensure(leftFullFrom > leftFullTo);
				mod = rightFullFrom;
				start = rightFullFrom;
				end = rightFullTo + 1;
				kind = ChangeKind.added;
			} else {
				throw new BootstrapException();
			}

			if (start > last) {
				segs
					.add(new DiffSegment(last, last, start,
					                         ChangeKind.unchanged, null));
			}

			segs.add(new DiffSegment(start, mod, end, kind, wrapBlock(range)));
			last = end;
		}

		if (last < nc) {
			segs.add(new DiffSegment(last, last, nc, ChangeKind.unchanged,
			                               null));
		}

		return segs;
	}

	private static int toFullIndex(int index, int[] indices, int nc) {
		return index == indices.length ? nc : indices[index];
	}

	private static int mapEnd(
	       int start, 
	       int end, 
	       int fullStart, 
	       int[] indices, 
	       int[] contextFrom)
	{
		Check.ensure(start <= end + 1);

		if (end < start) {
			return fullStart - 1;
		}

		int index = indices[end];
		while (index < contextFrom.length - 1
		                && contextFrom[index + 1] == -1)
		{
			index++;
		}

		return index;
	}

	private static boolean isVisible(
	       CompactDiffData view,
	       int from,
	       int to)
	{
		for (int lineIndex = from; lineIndex <= to; lineIndex++) {
			if (!view.changedFlags.get(lineIndex)) {
				return false;
			}
		}

		return true;
	}

	@NotNull
	private static DiffSource wrapBlock(@NotNull ChangeRange block) {
		if (block == null) {
			nullCheckFailed(131);
		}

		return new DiffSource(block);
	}

	@SuppressWarnings ({ "unchecked", "rawtypes" })
	@NotNull
	private static List[] newListArray(int size) {
		return new List[size];
	}

	private static ConsistencyException stateError(String prefix,
	                                             ItemList left, ItemList right,
	                                             DiffOptions settings, RuntimeException ex)
	{
		return new ConsistencyException("state-and-hashes2;" + prefix
		                + ";configuration=(" + settings + ")", ex);
	}

	private static void nullCheckFailed(int argNum) {
		String format;
		switch (argNum) {
			case 36:
			case 39:
			case 41:
			case 88:
			case 89:
			case 116:
			case 121:
			case 130:
				format = "@NotNull method must not return null";
				break;
			default:
				format = "Argument %s for @NotNull parameter must not be null";
				break;
		}
		int argCount;
		switch (argNum) {
			case 36:
			case 39:
			case 41:
			case 88:
			case 89:
			case 116:
			case 121:
			case 130:
				argCount = 0;
				break;
			default:
				argCount = 1;
				break;
		}
		Object[] invalidArgs = new Object[argCount];
		switch (argNum) {
			case 1:
			case 7:
			case 12:
			case 18:
			case 24:
			case 29:
			case 32:
			case 38:
			case 46:
			case 48:
			case 50:
			case 52:
			case 57:
			case 59:
			case 66:
			case 67:
			case 69:
			case 76:
			case 81:
			case 91:
			case 94:
			case 96:
			case 98:
			case 101:
			case 104:
			case 107:
			case 113:
			case 115:
			case 118:
			case 122:
				invalidArgs[0] = "1";
				break;
			case 2:
			case 8:
			case 13:
			case 19:
			case 25:
			case 30:
			case 33:
			case 53:
			case 60:
			case 70:
			case 77:
			case 82:
			case 92:
			case 108:
			case 120:
				invalidArgs[0] = "2";
				break;
			case 3:
			case 9:
				invalidArgs[0] = "13";
				break;
			case 4:
			case 10:
				invalidArgs[0] = "14";
				break;
			case 14:
			case 20:
			case 26:
			case 34:
			case 71:
			case 83:
			case 93:
			case 124:
				invalidArgs[0] = "3";
				break;
			case 15:
			case 21:
			case 35:
			case 54:
			case 72:
			case 78:
			case 84:
			case 102:
			case 105:
			case 109:
			case 123:
			case 125:
				invalidArgs[0] = "4";
				break;
			case 16:
			case 22:
			case 49:
			case 51:
			case 55:
			case 61:
			case 73:
			case 79:
			case 85:
			case 126:
				invalidArgs[0] = "5";
				break;
			case 36:
			case 39:
			case 41:
			case 88:
			case 89:
			case 116:
			case 121:
			case 130:
				break;
			case 62:
			case 74:
			case 86:
			case 127:
				invalidArgs[0] = "6";
				break;
			case 63:
			case 87:
			case 110:
			case 128:
				invalidArgs[0] = "7";
				break;
			case 64:
				invalidArgs[0] = "9";
				break;
			case 99:
				invalidArgs[0] = "8";
				break;
			case 111:
			case 129:
				invalidArgs[0] = "10";
				break;
			case 112:
				invalidArgs[0] = "11";
				break;
			default:
				invalidArgs[0] = "0";
				break;
		}

		String exceptionText = String.format(format, invalidArgs);
		RuntimeException e;
		switch (argNum) {
			case 36:
			case 39:
			case 41:
			case 88:
			case 89:
			case 116:
			case 121:
			case 130:
				e = new IllegalStateException(exceptionText);
		        break;
		default:
			e = new IllegalArgumentException(exceptionText);
		        break;
		}
		throw e;
	}
}
