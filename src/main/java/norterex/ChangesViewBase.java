/*
 * Shows one change either as a single unified text or as left and right text panes joined by an
 * overlay canvas, with a status row underneath holding a force-compare link, a change summary and
 * a toolbar. Subclasses supply the title, how data is applied and how to refresh; the base builds
 * the widgets in createContent and createView, wires caret, focus, menu and selection listeners,
 * and fills every pane from diffSource in reloadView. Caret moves made by the user are written
 * back into diffModel, while the updatingView flag keeps programmatic updates from doing the same.
 * The unified or side-by-side choice and word wrap are stored in the ConfigStore. createContent
 * and createPanes must run before setDiffSource can render anything, and registerKeyBindings needs
 * the panes and navigator that createPanes sets up.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.PropDescBase;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ChangesViewBase
{
	/**
	 * Used only to log clicks on the force-compare link.
	 */
	private static final Logger log = LoggerFactory.getLogger("sc.changesview");
	
	/**
	 * Option ids for the toggle actions; registerOptions gives them labels and key strokes, and
	 * registerKeyBindings binds them to handlers.
	 */
	private static final Event2 ignoreLineSeparatorsOption = Event2.of("changesView.ignoreLineSeparators");
	private static final Event2 moveDetectionOption = Event2.of("changesView.moveDetection");
	private static final Event2 showOppositeMoveBlockOption = Event2.of("changesView.showOppositeMoveBlock");
	private static final Event2 pinMoveOverlayOption = Event2.of("changesView.pinMoveOverlay");
	private static final Event2 compactOption = Event2.of("changesView.compact");
	private static final Event2 wrappedOption = Event2.of("changesView.wrapped");
	protected static final Event2 unifiedOption = Event2.of("changesView.unified");
	protected static final Event2 sideBySideOption = Event2.of("changesView.sideBySide");
	
	private static final BooleanProp refineEnabledPref;
	private static final BooleanProp moveDetectionPref;
	private static final BooleanProp oppositeMovePref;
	private static final PropDescBase sizeThresholdPref;
	
	/**
	 * The four preferences are created once per class load. refineEnabledPref gates
	 * setRefineBlocks and disableRefine, oppositeMovePref changes how navigateNext treats its
	 * first call when focus is outside the view, and sizeThresholdPref sets the line count above
	 * which reloadView turns wrapping off.
	 */
	static
	{
		refineEnabledPref = new RefinePreference();
		moveDetectionPref = new RefineBlocksButtonProp();
		oppositeMovePref = new OppositeMovePreference();
		sizeThresholdPref = new SizeThresholdPreference();
	}
	
	/**
	 * Runs the task at once on the calling thread; it is the default for deferredRunner and is
	 * used directly for actions that are never deferred.
	 */
	protected static final Consumer<Runnable> immediateRunner = runnable -> runnable.run();
	
	private final ThemeProvider themeProvider;
	/**
	 * Yields the ViewSession, which is cast again on each use instead of being cached.
	 */
	private final CompareProvider settingsHolder;
	final ConfigStore settings;
	private final EditorFactory editorFactory;
	/**
	 * Lazily filled font shared with the unified pane and the navigator; applyFont disposes
	 * whatever it holds and clears it.
	 */
	final LazyRef fontHolder=new LazyRef();
	/**
	 * Read once at construction; it decides whether the refine action is registered in
	 * registerKeyBindings and shown in the toolbar.
	 */
	private final boolean refineEnabled;
	/**
	 * Maps an action id to its action. ContextCallbacks fills it through registerCallbacks,
	 * registerKeyBindings registers every entry, and addCopyItem reads key strokes from it, so an
	 * id passed to addCopyItem must have an entry here.
	 */
	private final Map optionHandlers=new HashMap();
	final DeferredUpdater deferredUpdater=new DeferredUpdater();
	/**
	 * Supplies the captions and the chosen side for the copy items in both context menus;
	 * subclasses can replace it through setCopyState.
	 */
	private CopyState copyState=new CopyState();
	/**
	 * Runner for reset selections and for copy actions that start on the left; until
	 * setDeferredRunner is called it runs tasks immediately.
	 */
	private Consumer<Runnable> deferredRunner = immediateRunner;
	
	private ColorScheme2 diffColors;
	private StatusToolBar statusBar;
	private Link forceCompareLink;
	private SummaryBar summaryBar;
	private StatusSinkImpl statusSink;
	
	@Nullable private Font font;
	LayoutHost splitPane;
	UnifiedChangesView unifiedPane;
	DiffTextView leftPane;
	DiffConnector overlayCanvas;
	DiffTextView rightPane;
	SplitDiffPane sideBySidePane;
	DiffViewController changeNavigator;
	@Nullable
	private Action2 oppositeMoveAction;
	@Nullable
	private Action2 pinMoveAction;
	Control unifiedControl;
	private Control sideBySideControl;
	/**
	 * True while reloadView or runAndScroll set contents and carets, so the line listeners do not
	 * write those moves into diffModel and getSelectedChange returns null.
	 */
	private boolean updatingView;
	/**
	 * Set only through showControlSilently; while true, the active-control listener skips its
	 * scroll sync.
	 */
	private boolean ignoreEvents;
	/**
	 * Current wrap state of every pane; it can be off while the saved setting is on, when the
	 * change is larger than the size threshold.
	 */
	boolean wrapLines;
	boolean unifiedMode;
	ChangesViewModel diffSource;
	/**
	 * Change currently shown, re-read from diffSource by each reloadView; null means all panes are
	 * empty.
	 */
	@Nullable ChangeRef diffModel;
	/**
	 * The caret lines of the left, right and unified panes, kept on their lines as lines are inserted or deleted
	 * (SyncingBlockListener); then the listener has the overlay and navigator updated.
	 */
	final CaretLineTracker leftTracker = new CaretLineTracker(() -> leftPane);
	final CaretLineTracker rightTracker = new CaretLineTracker(() -> rightPane);
	final CaretLineTracker middleTracker = new CaretLineTracker(() -> unifiedPane);
	final LineListener listener = deferredUpdater;
	
	@NotNull protected abstract String getTitle ();
	
	/**
	 * Does nothing until createStatusSink has installed a sink.
	 */
	protected void reportStatus (final String text)
	{
		if (statusSink==null) return;
		statusSink.setStatus(text);
	}
	
	protected abstract void applyData (@NotNull Language language);
	protected abstract void refresh ();
	
	/**
	 * The move-related options always go into the fixed "Changes View" category, whatever category
	 * the caller passes.
	 */
	public static void registerOptions (@Nullable final String category, final ActionRegistry registry)
	{
		registry.register(ignoreLineSeparatorsOption, DiffOptionTexts.ignoreLineSeparatorsLabel()).setCategory(category);
		registry.register(DiffCommands.REFINE_BLOCKS, "Refine change blocks").setCategory(category);
		registry.register(moveDetectionOption, DiffOptionTexts.moveDetectionLabel()).setCategory(category);
		registry.register(compactOption, ChangesViewTexts.compactLabel()).setCategory(category).setShortcut(KeyModifiers.PRIMARY, 46);
		registry.register(wrappedOption, "Word-Wrap").setCategory(category);
		registry.register(unifiedOption, "Unified").setCategory(category);
		registry.register(sideBySideOption, "Side by Side").setCategory(category);
		registry.register(showOppositeMoveBlockOption, "Show Opposite Move Block").setCategory("Changes View").setShortcut(0, 79);
		registry.register(pinMoveOverlayOption, "Pin/Unpin Move Overlay").setCategory("Changes View").setShortcut(0, 80);
	}
	
	public static void registerActions (final Menu2 menu, final MenuFactory factory, final MenuContext context)
	{
		menu.addAction(DiffCommands.NEXT_CHANGE,context,factory).setToolbarButton(null, ChangeStepTexts.nextChangeTitle(),ChangesViewTexts.nextChangeDescription());
		menu.addAction(DiffCommands.PREVIOUS_CHANGE,context,factory).setToolbarButton(null, ChangeStepTexts.previousChangeTitle(),ChangesViewTexts.previousChangeDescription());
	}
	
	/**
	 * Builds the full options menu: shared diff actions, the two compare toggles, a separator, the
	 * block actions, then the four view toggles in that order.
	 */
	public static void registerAllActions (final Menu2 menu, final MenuFactory factory, final MenuContext context)
	{
		DiffCommands.registerMenuActions(menu,factory,context);
		factory.register(DiffCommands.REFINE_BLOCKS, "Refine change blocks").setToolbarButton(null, "Refine", "Toggle refinement of change blocks");
		menu.addAction(ignoreLineSeparatorsOption,context,factory);
		menu.addAction(moveDetectionOption,context,factory);
		menu.addSeparator();
		ChangeBlockActions.registerBlockActions(menu,factory,context);
		menu.addAction(compactOption,context,factory);
		menu.addAction(wrappedOption,context,factory);
		menu.addAction(unifiedOption,context, factory);
		menu.addAction(sideBySideOption,context, factory);
	}
	
	public static void registerNavigation (final Menu2 menu, final MenuFactory factory, final MenuContext context)
	{
		ChangeBlockActions.registerNavigation(menu, false, factory, context);
	}
	
	public static void registerMoveActions (final Menu2 menu, final MenuFactory factory, final MenuContext context)
	{
		ChangeBlockActions.registerMoveActions(menu, factory, context);
		menu.addSeparator();
		menu.addAction(ChangesViewBase.showOppositeMoveBlockOption,context,factory);
		menu.addAction(ChangesViewBase.pinMoveOverlayOption,context,factory);
	}
	
	/**
	 * wrapLines starts from the saved setting before any pane exists; reloadView may later switch
	 * it off for large changes without touching the setting.
	 */
	protected ChangesViewBase (
			final EditorFactory editorFactory,
			final ThemeProvider themeProvider,
			final ViewSession session,
			final ConfigStore settings)
	{
		this.editorFactory=editorFactory;
		this.themeProvider=themeProvider;
		this.settings=settings;
		settingsHolder = ViewSession.holderOf(session);
		refineEnabled = moveDetectionPref.isEnabled();
		wrapLines = loadWrapSetting();
	}
	
	/**
	 * A single level, SplitDiffPane.CARET_KEY, which is the level every caret and line call in this
	 * class uses.
	 */
	protected java.util.List getDefaultLevels ()
	{
		return Collections.singletonList(SplitDiffPane.CARET_KEY);
	}
	
	/**
	 * Keeps the new sink so reportStatus and focusView use it; a second call replaces the first
	 * sink.
	 */
	public StatusSink createStatusSink (final String id, final StatusSinkFactory factory)
	{
		statusSink = new StatusSinkImpl(this, id, getTitle(), factory);
		return statusSink;
	}
	
	/**
	 * Builds the status row and creates forceCompareLink and summaryBar, which reloadView needs,
	 * so it has to run before any reload. Items appear left to right in the order they are added:
	 * link, subclass items from validateContent, a filler, the summary label, a filler, then the
	 * status bar.
	 */
	@NotNull
	protected final Control createContent (@NotNull final Composite parent)
	{
		final Composite lay = WidgetSetup.createComposite(parent);
		
		statusBar=StatusToolBar.create(lay);
		
		final Label label=new Label(lay,SWT.RIGHT);
		label.setFont(Cleanup.getTheme().getSmallFont());
		summaryBar=new SummaryBarImpl(this,label);
		summaryBar.init();
		WidgetUtil.prepare(label);
		// The summary label starts empty.
		label.setText("");
		
		final RowBuilder sl=RowBuilder.create(lay);
		sl.add(createForceCompareLink(lay));
		validateContent(lay,sl);
		sl.addFiller();
		sl.add(label);
		sl.addFiller();
		sl.add(statusBar.getControl());
		
		return lay;
	}
	
	/**
	 * Keeps the color scheme in diffColors so updateColors can pick fill and frame colors later.
	 */
	protected final Control createView (final Composite parent)
	{
		diffColors = editorFactory.createColors(parent.getDisplay());
		
		return createPanes(diffColors,parent);
	}
	
	/**
	 * Creates both views inside one layout host and hooks all listeners; afterwards the mode,
	 * wrap, navigation settings and theme are applied and the saved mode's control is shown.
	 */
	protected Control createPanes (final ColorScheme2 colorScheme, final Composite parent)
	{
		splitPane = new LayoutHost(parent);
		
		final Settings2 options = editorFactory.getEditorSettings();
		
		unifiedPane = UnifiedChangesView.create(
				colorScheme,
				options,
				fontHolder,
				splitPane,
				selection -> {
					final ChangeRef change = Check.notNull(diffModel);
					change.setUnifiedLine(SplitDiffPane.CARET_KEY,selection.line,true);
					runPreservingSide(() -> {
						if (diffSource.apply(change, DiffViewMode.unified, selection.start, selection.end))
						{
							updateView();
						}
						else
						{
							Cleanup.beep();
						}
					},null);
				});
		
		// The supplier reads diffModel each time it is called, so the side-by-side pane always
		// sees the current change, not the one present at construction.
		sideBySidePane = new SplitDiffPaneImpl(
				true,
				colorScheme,
				() -> diffModel,
				options
		);
		
		sideBySidePane.attach(splitPane);
		leftPane = ((SplitDiffPaneImpl)sideBySidePane).getSide(Side2.LEFT);
		rightPane = ((SplitDiffPaneImpl)sideBySidePane).getSide(Side2.RIGHT);
		overlayCanvas = ((SplitDiffPaneImpl)sideBySidePane).getConnector();
		changeNavigator = sideBySidePane.createNavigator(colorScheme,options,fontHolder);
		
		unifiedPane.setView(this);
		final ViewportListener navigationListener = new ViewportListener(this);
		leftPane.addViewportListener(navigationListener);
		rightPane.addViewportListener(navigationListener);
		
		// Depends on the host's child order: the first child is the unified view and the second is
		// the side-by-side view.
		final Control[] splitChildren = splitPane.getChildren();
		unifiedControl = splitChildren[0];
		sideBySideControl = splitChildren[1];
		
		updateWrap();
		
		// Restores the last mode, default side by side; showControl(null) then picks the matching
		// control.
		unifiedMode = settings.getBoolean("changesView.unified",false);
		
		showControl(null);
		
		// Disposing the host passes null to applyFont, which disposes the fonts this view owns.
		splitPane.addListener(SWT.Dispose, event -> applyFont(null));
		
		// Writes user caret moves on each side into diffModel and refreshes the move navigator;
		// skipped while no change is shown or a programmatic update is running.
		leftPane.addLineListener((IntConsumer)line -> {
			if (diffModel!=null && !updatingView)
			{
				diffModel.setSideLine(Side2.LEFT,SplitDiffPane.CARET_KEY,line,false);
				updateNavigation();
			}
		});
		rightPane.addLineListener((IntConsumer)line -> {
			if (diffModel!=null && !updatingView)
			{
				diffModel.setSideLine(Side2.RIGHT,SplitDiffPane.CARET_KEY,line,false);
				updateNavigation();
			}
		});
		
		// Either side text refreshes the navigator on this listener type, and gaining focus
		// re-evaluates the selected block.
		leftPane.getText().addListener(ST.CaretMoved, event -> changeNavigator.update());
		rightPane.getText().addListener(ST.CaretMoved, event -> changeNavigator.update());
		
		leftPane.getText().addListener(SWT.FocusIn, event -> updateNavigation());
		rightPane.getText().addListener(SWT.FocusIn, event -> updateNavigation());
		
		// Does not call updateNavigation, because getSelectedChange returns null unless the
		// side-by-side view is active.
		unifiedPane.addLineListener((IntConsumer)line -> {
			if (diffModel!=null && !updatingView)
			{
				diffModel.setUnifiedLine(SplitDiffPane.CARET_KEY,line,false);
			}
		});
		
		// Without unified support there are no callbacks, so both context menus show only Copy and
		// no selection or range handlers are installed.
		final ContextCallbacks callbacks = isUnifiedSupported() ? new ContextCallbacks(unifiedPane,leftPane,rightPane,this) : null;
		
		unifiedPane.setMenuContributor((MenuItemContributor)(x, y, sink) -> buildContextMenu(x,sink, callbacks));
		leftPane.setMenuContributor((MenuItemContributor)(x, y, sink) -> buildSideContextMenu(x,true,sink, callbacks));
		rightPane.setMenuContributor((MenuItemContributor)(x, y, sink) -> buildSideContextMenu(x,false,sink, callbacks));
		
		if (callbacks!=null)
		{
			// Selections flagged as reset go through deferredRunner, all others run at once.
			unifiedPane.setSelectionHandler((ButtonListener)(selection0, reset0) -> {
				final Runnable runnable = callbacks.segmentAction(selection0, reset0);
				if (runnable!=null) ((reset0)?deferredRunner:immediateRunner).accept(runnable);
			});
			overlayCanvas.setRangeHandler((hovered, selected, reset0) -> {
				Check.isTrue(hovered==selected);
				final Runnable runnable = callbacks.rangeAction(hovered, reset0);
				if (runnable!=null) ((reset0)?deferredRunner:immediateRunner).accept(runnable);
			});
			registerCallbacks(callbacks);
		}
		
		applyNavigationSettings();
		
		applyTheme();
		
		// When the active view switches, the new view is scrolled to match the old one: the
		// unified view goes to the primary unified line at the right pane's scroll Y, and the
		// side-by-side view to the unified scroll Y. ignoreEvents turns this off.
		splitPane.addActiveControlListener((ControlSelectionListener)control -> {
			if (diffModel==null || ignoreEvents) return;
			if (control==unifiedControl)
			{
				unifiedPane.scrollTo(diffModel.getUnified().getLine(SplitDiffPane.CARET_KEY),null,rightPane.getScrollY(),null);
			}
			else if (control==sideBySidePane.getControl())
			{
				sideBySidePane.scrollTo(null,unifiedPane.getScrollY());
			}
		});
		
		return splitPane;
	}
	
	protected boolean isUnifiedSupported ()
	{
		return false;
	}
	
	@NotNull
	protected Composite getViewComposite ()
	{
		return splitPane;
	}
	
	/**
	 * A null control picks the view named by unifiedMode. Nothing happens if that view is already
	 * active. Leaving side by side hides the move navigator. unifiedMode is updated only when the
	 * host really shows one of the two views, and then navigation is refreshed and a deferred
	 * update is scheduled.
	 */
	protected  void showControl (@Nullable Control control)
	{
		if (control==null) control = (unifiedMode ? unifiedControl : sideBySideControl);
		if (splitPane.getActiveControl()==control) return;
		
		if (control!=sideBySideControl) changeNavigator.hide();
		
		// Passing false keeps events enabled, so the active-control listener aligns the scroll
		// position of the new view.
		showControlSilently(control,false);
		
		if (hasActiveView()) unifiedMode = (control==unifiedControl);
		
		updateNavigation();
		scheduleUpdate();
	}
	
	protected void setState (@NotNull final ViewportMetrics options)
	{
		unifiedPane.applyState(options);
		leftPane.applyState(options);
		rightPane.applyState(options);
	}
	
	protected void registerUnifiedActions (final KeymapTarget target, final CompareContext context)
	{
		target.register(unifiedOption,new UnifiedToggleAction(this,true),context);
		target.register(sideBySideOption,new SideBySideToggleAction(this,true),context);
	}
	
	protected void registerDiffActions (final KeymapTarget target, final CompareContext context)
	{
		target.register(DiffCommands.NEXT_CHANGE, new ChangeStepAction(this, true),context);
		target.register(DiffCommands.PREVIOUS_CHANGE, new ChangeStepAction(this, false),context);
	}
	
	/**
	 * If focus is outside the view, the view is focused first; with oppositeMovePref on, that
	 * focusing alone consumes the call and true is returned. Otherwise the step goes to whichever
	 * view is active. The result is false when no change is shown or neither view is active.
	 */
	public boolean navigateNext (final boolean strongPriority)
	{
		if (!Geometry.isFocusWithin(splitPane))
		{
			focusView();
			
			if (oppositeMovePref.isEnabled())
			{
				return true;
			}
		}
		
		if (diffModel==null) return false;
		
		final Control control = splitPane.getActiveControl();
		if (control==unifiedControl)
		{
			return unifiedPane.navigateNext(strongPriority);
		}
		else if (control==sideBySideControl)
		{
			return sideBySidePane.navigateNext(strongPriority);
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Unlike navigateNext, a call made while focus is outside the view only focuses it and always
	 * returns true.
	 */
	protected final boolean navigatePrevious (final boolean strongPriority)
	{
		if (!Geometry.isFocusWithin(splitPane))
		{
			focusView();
			return true;
		}
		
		if (diffModel==null) return false;
		
		final Control control = splitPane.getActiveControl();
		if (control==unifiedControl)
		{
			return unifiedPane.navigatePrevious(strongPriority);
		}
		else if (control==sideBySideControl)
		{
			return sideBySidePane.navigatePrevious(strongPriority);
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Focuses the view if needed and then always tries the jump in the active view.
	 */
	public final boolean navigateTo (final ChangeMarker target)
	{
		if (!Geometry.isFocusWithin(splitPane))
		{
			focusView();
		}
		
		if (diffModel==null) return false;
		
		final Control control = splitPane.getActiveControl();
		if (control==unifiedControl)
		{
			return unifiedPane.navigateTo(target);
		}
		else if (control==sideBySideControl)
		{
			return sideBySidePane.navigateTo(target);
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Prefers activating the status sink and falls back to focusing the active pane directly.
	 */
	protected void focusView ()
	{
		if (statusSink!=null) statusSink.activate();
		else focusActivePane();
	}
	
	/**
	 * Binds every handler to the keymap and, through registerOption, to each text pane. Property
	 * toggles run showCompact after a change so the data is applied again. The entries in
	 * optionHandlers are registered last, so the callbacks must already be set up by createPanes.
	 */
	public void registerKeyBindings (final KeymapTarget target, final CompareContext context, final ErrorReporter reporter)
	{
		final ViewSession session = (ViewSession)settingsHolder.get();
		final Runnable showCompact = () -> refreshCompact();
		
		target.register(DiffCommands.COMPARE_OPTIONS, new CompareOptionsAction(session,showCompact),context);
		
		if (refineEnabled)
		{
			target.register(DiffCommands.REFINE_BLOCKS, new PropertyToggleAction(session.refineProperty(),showCompact),context);
		}
		target.register(DiffCommands.COMPARE_TOGGLE, new PropertyToggleAction(session.compareProperty(),showCompact),context);
		target.register(ignoreLineSeparatorsOption, new PropertyToggleAction(session.ignoreLineSeparatorsProperty(),showCompact),context);
		target.register(moveDetectionOption, new PropertyToggleAction(session.moveDetectionProperty(),showCompact),context);
		registerUnifiedActions(target, context);
		
		target.register(compactOption,new CompactToggle(this,false),context);
		target.register(wrappedOption,new WrapToggle(this,false),context);
		target.register(ChangeBlockActions.FORCE_COMPARE, new ForceCompareAction(this,reporter),context);

		final SyncingBlockListener syncingListener = new SyncingBlockListener(this, session.getNavigationSettings());
		final RefreshingTask refreshingTask = new RefreshingTask(this, session);
		target.register(ChangeBlockActions.DISPLAY_OPTIONS, OptionActions.displayOptionsAction(syncingListener, refreshingTask, reporter),context);
		target.register(ChangeBlockActions.SESSION_OPTIONS, OptionActions.sessionAction(settingsHolder),context);
		registerDiffActions(target,context);
		
		// The selection supplier yields null while no change is shown, so navigation actions have
		// nothing to act on then.
		final NavigationActions navigator = new NavigationActions(
				()->diffModel!=null?createSelection():null,
				editorFactory,
				reporter);
		registerOption(ChangeBlockActions.NAVIGATE, new DelegatingTask(this,navigator),target,context);
		registerOption(ChangeBlockActions.NAVIGATE_PREVIOUS, navigator.previousAction(),target,context);
		registerOption(ChangeBlockActions.NAVIGATE_NEXT, navigator.nextAction(),target,context);
		
		// The move actions are created before updateNavigation so their enabled state is set right
		// away; until then updateNavigationState skips them.
		oppositeMoveAction = new OppositeMoveAction(this);
		pinMoveAction = new PinMoveAction(this);
		updateNavigation();
		
		registerOption(showOppositeMoveBlockOption, oppositeMoveAction, target, context);
		registerOption(pinMoveOverlayOption, pinMoveAction, target, context);
		
		changeNavigator.setActions(oppositeMoveAction, pinMoveAction,this::updateNavigation);
		
		final CompactAction compactAction = new CompactAction(this,reporter);
		registerOption(ChangeBlockActions.COMPACT_COMMAND,compactAction,target,context);
		
		for (final Map.Entry e: (Set<Map.Entry>)optionHandlers.entrySet())
		{
			registerOption((Event2)e.getKey(), (Action2)e.getValue(), target, context);
		}
	}
	
	/**
	 * The toolbar is built lazily by the status bar. Items appear in the order added, the refine
	 * button only when refineEnabled is set, and the caller's builder appends its items last.
	 */
	public void buildToolbar (final MenuContext source, final ToolbarFiller builder)
	{
		statusBar.setToolbar((ToolbarFiller)parent -> {
			parent.add(source.getAction(unifiedOption));
			parent.add(source.getAction(sideBySideOption));
			parent.addSeparator(false);
			parent.add(source.getAction(compactOption));
			parent.add(source.getAction(wrappedOption));
			parent.addSeparator(false);
			parent.add(source.getAction(DiffCommands.COMPARE_OPTIONS));
			if (refineEnabled)
			{
				parent.add(source.getAction(DiffCommands.REFINE_BLOCKS));
			}
			
			builder.build(parent);
		});
	}
	
	protected void saveLayout (final ChangeSet changeSet)
	{
		changeSet.addControl(unifiedPane.getTextControl());
		changeSet.addControl(leftPane.getTextControl());
		changeSet.addControl(rightPane.getTextControl());
		changeNavigator.saveLayout(changeSet);
		// Each pane's parent is saved under its own key with the value 100.
		changeSet.addParent(unifiedPane.getParentControl(),100,"changesViewParentUnified");
		changeSet.addParent(leftPane.getParentControl(),100,"changesViewParentLeft");
		changeSet.addParent(rightPane.getParentControl(),100,"changesViewParentRight");
	}
	
	protected void setCopyState (@NotNull final CopyState state)
	{
		copyState=state;
	}

	protected void setDeferredRunner (@NotNull final Consumer<Runnable> deferredRunner)
	{
		this.deferredRunner = deferredRunner;
	}

	/**
	 * Ignored unless the refine preference is enabled.
	 */
	protected void setRefineBlocks (final boolean refineBlocks)
	{
		if (refineEnabledPref.isEnabled())
		{
			((ViewSession)settingsHolder.get()).setRefine(refineBlocks);
		}
	}
	
	/**
	 * Acts only when auto-refine is on and the preference is enabled; it then turns auto-refine
	 * off and applies the data again.
	 */
	protected void disableRefine ()
	{
		final ViewSession session = (ViewSession)settingsHolder.get();
		if (session.isAutoRefine() && refineEnabledPref.isEnabled())
		{
			session.setAutoRefine(false);
			refreshCompact();
		}
	}
	
	/**
	 * The saved compact flag, default true, is pushed into the source before rendering, and
	 * rendering happens only once the panes exist.
	 */
	protected void setDiffSource (final ChangesViewModel source)
	{
		diffSource=source;
		source.setCompact(settings.getBoolean("changesView.compact", true));
		if (splitPane!=null) updateView();
	}
	
	protected void updateView ()
	{
		reloadView(false);
	}
	
	/**
	 * Must run on the UI thread. It re-reads the change, then either clears every pane or fills
	 * each one in turn, and finally refreshes navigation. forceCompare matters only when there is
	 * no change: it decides whether the force-compare link shows.
	 */
	protected void reloadView (final boolean forceCompare)
	{
		Cleanup.assertEdt();
		
		diffModel = diffSource.getChange();
		changeNavigator.setContents(diffModel);
		
		if (diffModel==null)
		{
			forceCompareLink.setVisible(forceCompare);
			unifiedPane.clear();
			leftPane.clear();
			rightPane.clear();
			sideBySidePane.setContents((ChangeRef)null);
			updateSummary(Collections.emptyList());
			overlayCanvas.setHighlights(Collections.emptyList());
			reportStatus(getTitle());
			updateNavigation();
			return;
		}
		
		final StringBuilder buf = new StringBuilder();
		buf.append(getTitle());
		diffModel.appendDescription(buf);
		reportStatus(buf.toString());
		
		forceCompareLink.setVisible(diffModel.canForceCompare());
		
		// Wrapping is allowed only below the size threshold. For example, with a threshold of
		// 10000 and sides of 12000, 9000 and 12500 lines, size is 12500, so newWrap is false even
		// when the saved setting is on. The setting is not overwritten because setWrapLines is
		// called without saving.
		final long size = Numbers.max(
				diffModel.getSide(Side2.LEFT).getLineCount(),
				diffModel.getSide(Side2.RIGHT).getLineCount(),
				diffModel.getUnified().getLineCount());
		final boolean newWrap = size < sizeThresholdPref.getValue() && loadWrapSetting();
		
		updatingView = true;
		try
		{
			// When wrap changes, every pane is emptied first and filled again below, so the wrap
			// switch happens on empty widgets; the navigator gets the change back straight after.
			if (newWrap!=wrapLines)
			{
				changeNavigator.setContents((ChangeRef)null);
				updateNavigation();
				unifiedPane.clear();
				leftPane.clear();
				rightPane.clear();
				sideBySidePane.setContents((ChangeRef)null);
				overlayCanvas.setHighlights(Collections.emptyList());
				setWrapLines(newWrap, false);
				changeNavigator.setContents(diffModel);
			}
			
			// A side with no revision is passed as false to the panes that show it.
			final boolean left = diffModel.getRevision(Side2.LEFT)!=null;
			final boolean right = diffModel.getRevision(Side2.RIGHT)!=null;
			final java.util.List<DiffRange> ranges = diffModel.getRanges(true);
			unifiedPane.setContents(diffModel,ranges,left,right);
			final DiffSpanModel leftMetrics = diffModel.getSide(Side2.LEFT);
			final DiffSpanModel rightMetrics = diffModel.getSide(Side2.RIGHT);
			updateSummary(ranges);
			leftPane.setContents(diffModel, left, ranges);
			rightPane.setContents(diffModel, right, ranges);
			sideBySidePane.setContents(diffModel);
			// Overlay colors come last because updateColors asks the already filled side panes for
			// their highlight ranges.
			updateColors(leftMetrics,rightMetrics,ranges);
		}
		finally
		{
			// Cleared in finally so a failed fill does not leave the line listeners muted.
			updatingView = false;
		}
		
		// Runs after the flag is cleared, since getSelectedChange returns null while updatingView
		// is set.
		updateNavigation();
	}
	
	/**
	 * PRESERVE keeps the caret and scroll position of the active side. The two cross modes make
	 * the focused side Side2.fromLeft of whether the mode is PRESERVE_RIGHT_FROM_LEFT and let
	 * runAndScroll copy the position from the opposite side. Any other mode must be
	 * TO_FIRST_CHANGE or TO_LAST_CHANGE, which reload and then reveal the first or last change.
	 */
	protected void applyScrollMode (final ScrollMode mode, final boolean forceCompare)
	{
		if (mode==ScrollMode.PRESERVE)
		{
			runPreservingSide(() -> reloadView(forceCompare), null);
		}
		else if (mode==ScrollMode.PRESERVE_RIGHT_FROM_LEFT || mode==ScrollMode.PRESERVE_LEFT_FROM_RIGHT)
		{
			runAndScroll(
					() -> reloadView(forceCompare),
					Side2.fromLeft(mode==ScrollMode.PRESERVE_RIGHT_FROM_LEFT),
					true
			);
		}
		else
		{
			Check.isTrue(mode==ScrollMode.TO_FIRST_CHANGE || mode==ScrollMode.TO_LAST_CHANGE);
			
			reloadView(forceCompare);
			selectChange(mode==ScrollMode.TO_FIRST_CHANGE,0);
		}
	}
	
	protected final void runPreservingSide (final Runnable runnable, @Nullable final Side2 focusedSide)
	{
		runAndScroll(runnable,focusedSide,false);
	}
	
	@NotNull
	protected ViewSession getDiffSettings ()
	{
		return (ViewSession)settingsHolder.get();
	}
	
	@Nullable ChangeRef getDiffModel ()
	{
		return diffModel;
	}
	
	protected void applyTheme ()
	{
		final Display display = splitPane.getDisplay();
		final ColorScheme2 options=themeProvider.createTheme(display);
		applyOptions(options);
	}
	
	protected void runOnUi (final Runnable runnable)
	{
		Cleanup.asyncExec(runnable,splitPane);
	}
	
	protected void applyOptions (final ColorScheme2 options)
	{
		unifiedPane.applyTheme(options);
		leftPane.applyTheme(options);
		rightPane.applyTheme(options);
	}
	
	/**
	 * Searches outward from the caret of the active view, below first and then above, for the
	 * nearest view line that maps to a file line (toFileLine returning zero or more). With the
	 * caret at 10 it checks 10, 10, 9, 11, 8, 12 and so on. The radius stays below lineCount, so
	 * every line can be reached. The result is 0 when nothing is found, no change is shown
	 * or no view is active; side by side always searches the right pane.
	 */
	protected final int findNearestChange ()
	{
		if (diffModel==null) return 0;
		
		final Control control = splitPane.getActiveControl();
		if (control==unifiedControl)
		{
			final int center = unifiedPane.getCaretLine();
			final TextModel contents = diffModel.getUnified();
			final int lineCount = contents.getLineCount();
			
			// search outwards from the caret line, alternating below and above
			for (int radius = 0; radius<lineCount; radius++)
			{
				for (int i = -1; i<2; i+=2)
				{
					final int line = center + radius*i;
					if (line<0 || line>=lineCount) continue;
					
					final int state = contents.toFileLine(line);
					if (state>=0) return state;
				}
			}
		}
		else if (control==sideBySideControl)
		{
			final int center = rightPane.getCaretLine();
			final DiffSpanModel metrics = diffModel.getSide(Side2.RIGHT);
			final int lineCount = metrics.getLineCount();
			
			for (int radius = 0; radius<lineCount; radius++)
			{
				for (int i = -1; i<2; i+=2)
				{
					final int line = center + radius*i;
					if (line<0 || line>=lineCount) continue;
					
					final int state = metrics.toFileLine(line);
					if (state>=0) return state;
				}
			}
		}
		
		return 0;
	}
	
	protected final CaretInfo getCaretPosition (@NotNull final Side2 side)
	{
		final DiffTextView pane=side.isLeft() ? leftPane : rightPane;
		final StyledText text=pane.getText();
		final int caretOffset = text.getCaretOffset();
		final int margin = text.getLeftMargin();
		final Rectangle captionBounds=Geometry.getClientArea(text);
		captionBounds.x += margin;
		captionBounds.width -= margin;
		
		final int caretLine=text.getLineAtOffset(caretOffset);
		final int caretLineOffset=text.getOffsetAtLine(caretLine);
		int caretColumn=caretOffset-caretLineOffset;
		
		int line;
		final ChangeRef diffModel=diffSource.getChange();
		if (diffModel!=null)
		{
			final DiffSpanModel metrics=diffModel.getSide(side);
			line = metrics.toFileLine(caretLine);
			caretColumn += ChangesViewModel.getColumnOffset(metrics,caretLine);
		}
		else
		{
			line=0;
			caretColumn=0;
		}
		final int topPixel=text.getTopPixel()+(line-caretLine)*text.getLineHeight();
		
		return new CaretInfo(topPixel,line,caretColumn,captionBounds);
	}

	protected final boolean isSideBySideActive ()
	{
		return splitPane.getActiveControl()==sideBySideControl;
	}
	
	protected final boolean isLeftPaneFocused ()
	{
		return sideBySidePane.getTextViewer()==leftPane;
	}
	
	public final boolean isDisposed ()
	{
		return splitPane.isDisposed();
	}
	
	public final boolean isShown ()
	{
		return splitPane.isVisible();
	}
	
	/**
	 * Hook for subclasses to add menu items for the given line and mode; the default adds nothing.
	 */
	protected void validateMenu (@NotNull final ChangeRef change, final int line, @NotNull final DiffViewMode mode, final ActionSink sink)
	{
	
	}
	
	protected void validateSide (final ChangeRef change, @NotNull final Side2 side)
	{
	
	}
	
	/**
	 * With no ranges, the active side's primary line is reset to 0. Otherwise the first change
	 * (scrollDown true) or the last change is revealed in the active view, and the line reached is
	 * stored in diffModel. The Check calls require ranges and unified segments to be empty or
	 * non-empty together.
	 */
	public void selectChange (final boolean scrollDown, final int amount)
	{
		if (diffModel==null) return;
		
		final java.util.List<DiffRange> ranges = diffModel.getRanges(true);
		final java.util.List<DiffSegment> segments = diffModel.getUnified().getSegments();
		
		if (ranges.isEmpty())
		{
			Check.isTrue(segments.isEmpty());
			diffModel.setSideLine(
					sideBySidePane.getActiveSide(),
					SplitDiffPane.CARET_KEY,
					0,
					false);
		}
		else
		{
			Check.isTrue(segments.size()>0);
			
			final Control control = splitPane.getActiveControl();
			if (control==unifiedControl)
			{
				final DiffSegment segment = scrollDown ? BinarySearch.first(segments) : BinarySearch.last(segments);
				unifiedPane.reveal(segment, amount);
				diffModel.setUnifiedLine(SplitDiffPane.CARET_KEY,unifiedPane.getCurrentLine(),false);
			}
			else if (control==sideBySideControl)
			{
				final DiffRange range = scrollDown ? BinarySearch.first(ranges) : BinarySearch.last(ranges);
				sideBySidePane.reveal(range, amount);
				diffModel.setSideLine(sideBySidePane.getActiveSide(), SplitDiffPane.CARET_KEY,sideBySidePane.getTextViewer().getCurrentLine(),false);
			}
		}
	}
	
	protected void resetPanes ()
	{
		changeNavigator.setContents((ChangeRef)null);
		sideBySidePane.setContents((ChangeRef)null);
	}
	
	/**
	 * Besides the keymap, the handler is registered with each text pane so its key stroke also
	 * works inside the text widgets.
	 */
	public void registerOption (@NotNull final Event2 option, @NotNull final Action2 handler, @NotNull final KeymapTarget target, @NotNull final CompareContext context)
	{
		target.register(option, handler, context);
		applyOption(handler);
	}
	
	public void applyOption (@NotNull final Action2 handler)
	{
		unifiedPane.registerAction(handler);
		leftPane.registerAction(handler);
		rightPane.registerAction(handler);
	}
	
	protected final ConfigStore getSettingsStore ()
	{
		return settings;
	}
	
	protected void validateContent (@NotNull final Composite container, @NotNull final RowBuilder st)
	{
	
	}
	
	/**
	 * False when the host shows some other control, which showControl uses to decide whether
	 * unifiedMode may change.
	 */
	protected final boolean hasActiveView ()
	{
		final Control view = splitPane.getActiveControl();
		return view==unifiedControl || view==sideBySideControl;
	}
	
	protected final boolean isActive (@NotNull final Control view)
	{
		return splitPane.getActiveControl()==view;
	}
	
	protected final boolean isUnified ()
	{
		return unifiedMode;
	}
	
	/**
	 * Does nothing if the mode already matches; otherwise it shows the matching view, focuses its
	 * text (the right pane in side-by-side mode) and saves the choice.
	 */
	protected final void setUnified (final boolean unified)
	{
		if (unifiedMode==unified) return;
		
		if (unified)
		{
			showControl(unifiedControl);
			unifiedPane.getText().setFocus();
			settings.setBoolean("changesView.unified",true);
		}
		else
		{
			showControl(sideBySideControl);
			rightPane.getTextControl().setFocus();
			settings.setBoolean("changesView.unified",false);
		}
	}
	
	protected final void scheduleUpdate ()
	{
		deferredUpdater.schedule();
	}
	
	/**
	 * Needs diffSource to be set, since it reads the language from it.
	 */
	protected final void refreshCompact ()
	{
		applyData(diffSource.getLanguage());
	}
	
	/**
	 * Returns null while no change is shown, during programmatic updates or outside side by side.
	 * The field is copied to a local so the null check and later use see the same change. The
	 * block at the active pane's current line is then resolved by the navigator.
	 */
	@Nullable final ChangeBlock getSelectedChange ()
	{
		final ChangeRef diffModel = this.diffModel;
		if (diffModel==null || updatingView || splitPane.getActiveControl()!=sideBySideControl) return null;
		final Side2 side = sideBySidePane.getActiveSide();
		final int line = sideBySidePane.getTextViewer().getCurrentLine();
		final ChangeBlock block = ChangeBlock.of(diffModel.getSide(side).getBlockModel().getBlockAt(line));
		return changeNavigator.resolve(block);
	}
	
	private void updateNavigation ()
	{
		changeNavigator.showBlock(getSelectedChange());
		updateNavigationState();
	}
	
	/**
	 * Both move actions are enabled while a block is selected or the overlay is pinned; they are
	 * null until registerKeyBindings creates them.
	 */
	private void updateNavigationState ()
	{
		final boolean enabled=getSelectedChange()!=null || changeNavigator.isPinned();
		if (oppositeMoveAction!=null) oppositeMoveAction.setEnabled(enabled);
		if (pinMoveAction!=null) pinMoveAction.setEnabled(enabled);
	}
	
	/**
	 * The previous flag is restored in finally, so nested calls keep the outer value even if
	 * setActiveControl throws.
	 */
	private void showControlSilently (@NotNull final Control control, final boolean ignoreEvents)
	{
		final boolean wasIgnoringEvents=this.ignoreEvents;
		this.ignoreEvents=ignoreEvents;
		try
		{
			splitPane.setActiveControl(control);
		}
		finally
		{
			this.ignoreEvents=wasIgnoringEvents;
		}
	}

	private boolean loadWrapSetting ()
	{
		return settings.getBoolean("changesView.wrapped", true);
	}
	
	/**
	 * Does nothing if unchanged; otherwise every pane is rewrapped, the overlay redrawn if shown,
	 * the side-by-side layout redone and an update scheduled. Only callers passing saveSetting
	 * persist the value.
	 */
	private void setWrapLines (final boolean wrap, final boolean saveSetting)
	{
		if (wrap==wrapLines) return;
		
		wrapLines=wrap;
		updateWrap();
		if (overlayCanvas.isVisible()) overlayCanvas.redraw();
		sideBySidePane.relayout();
		scheduleUpdate();
		
		if (saveSetting) settings.setBoolean("changesView.wrapped",wrap);
	}
	
	private void updateWrap ()
	{
		unifiedPane.setWrap(wrapLines);
		leftPane.setWrap(wrapLines);
		rightPane.setWrap(wrapLines);
		changeNavigator.setWrap(wrapLines);
	}
	
	// Runs the given task and afterwards restores caret line and vertical pixel position of the active text.
	private void runAndScroll (final Runnable runnable, @Nullable final Side2 initialFocus, final boolean syncFromOtherSide)
	{
		// When neither view is active the task is not run at all.
		final Control control = splitPane.getActiveControl();
		if (control!=unifiedControl && control!=sideBySideControl) return;
		
		final boolean unified = control==unifiedControl;
		final ChangeRef previousChange = diffModel;
		
		final Side2 side;
		final int oldFileLine;
		
		StyledText savedControl;
		
		final Integer savedViewY;
		final BigInteger savedContentsHash;
		// Before the task runs, the line to restore and the text widget to scroll are captured:
		// with no change, the left text and line -1; in unified mode, the unified text and primary
		// unified line; side by side, the focused side, which is the right side when initialFocus
		// is null.
		if (diffModel==null)
		{
			side = (initialFocus!=null && initialFocus.isLeft() ? Side2.LEFT : Side2.RIGHT);
			oldFileLine = -1;
			savedViewY = null;
			savedContentsHash = null;
			savedControl = leftPane.getText();
		}
		else if (unified)
		{
			side = Side2.RIGHT;
			oldFileLine = this.diffModel.getUnified().getLine(SplitDiffPane.CARET_KEY);
			savedViewY = null;
			savedContentsHash = null;
			savedControl = unifiedPane.getTextControl();
		}
		else
		{
			side = (initialFocus!=null && initialFocus.isLeft() ? Side2.LEFT : Side2.RIGHT);
			oldFileLine = this.diffModel.getSide(side).getLine(SplitDiffPane.CARET_KEY);
			// Also records the opposite side's pixel position and content hash, so after the task
			// this side can take over that position if its new contents equal the old opposite
			// contents.
			if (syncFromOtherSide)
			{
				final int otherSideFileLine = diffModel.getSide(side.getOpposite()).getLine(SplitDiffPane.CARET_KEY);
				final StyledText otherText = side.isRight() ? leftPane.getText() : rightPane.getText();
				savedViewY = otherText.getLinePixel(otherSideFileLine);
				savedContentsHash = DiffSpanModel.computeHash(diffModel.getSide(side.getOpposite()));
			}
			else
			{
				savedViewY = null;
				savedContentsHash = null;
			}
			savedControl = (side.isLeft() ? leftPane : rightPane).getText();
		}
		
		final int oldViewY = savedControl.getLinePixel(oldFileLine);
		
		runnable.run();
		
		final ChangeRef change = diffModel;
		boolean fixedLineFromOtherSide = false;
		final int newFileLine;
		final int newViewY;
		// contentsLineCount is used only in the diagnostic message below.
		final int contentsLineCount;
		// No change after the task means there is nothing to restore.
		if (change==null) return;
		if (unified)
		{
			newFileLine = change.getUnified().getLine(SplitDiffPane.CARET_KEY);
			newViewY = oldViewY;
			contentsLineCount = change.getUnified().getLineCount();
		}
		else if (savedViewY!=null && savedContentsHash!=null &&
				Objects.equals(savedContentsHash, DiffSpanModel.computeHash(change.getSide(side))))
		{
			// the new contents of this side equal the former opposite side, so take over its position
			fixedLineFromOtherSide = true;
			
			newFileLine = previousChange.getSide(side.getOpposite()).getLine(SplitDiffPane.CARET_KEY);
			newViewY = savedViewY;
			contentsLineCount = change.getSide(side.getOpposite()).getLineCount();
		}
		else
		{
			newFileLine = change.getSide(side).getLine(SplitDiffPane.CARET_KEY);
			newViewY = oldViewY;
			contentsLineCount = change.getSide(side).getLineCount();
		}
		
		updatingView = true;
		try
		{
			// A negative line leaves caret and scroll position untouched.
			if (newFileLine>=0)
			{
				try
				{
					final int newOffset = savedControl.getOffsetAtLine(newFileLine);
					savedControl.setCaretOffset(newOffset);
				}
				catch (IllegalArgumentException ex)
				{
					// StyledText rejects a line outside its range; the error is rethrown with all
					// captured state for diagnosis.
					throw new ConsistencyException(
							"unified="+unified+";"+
							"before="+oldFileLine+";"+
							"after="+newFileLine+";"+
							"lineCount="+savedControl.getLineCount()+";"+
							"side="+side+";"+
							"contentsAfterLineCount="+contentsLineCount+";"+
							"syncFromOtherSide="+syncFromOtherSide+";"+
							"fixedLineFromOtherSide="+fixedLineFromOtherSide);
				}
				
				final int newLineY = savedControl.getLinePixel(newFileLine);
				// Scrolls so the line ends up at the saved pixel offset: top 400, line now at 150
				// and target 100 gives top 450, moving the line up 50 pixels to 100.
				savedControl.setTopPixel(savedControl.getTopPixel()+newLineY-newViewY);
			}
		}
		finally
		{
			updatingView = false;
		}
		
		// Runs in every case that reaches here, including unified mode, where side is RIGHT.
		sideBySidePane.setActiveSide(side);
	}
	
	private void applyDataNow (@NotNull final Language language)
	{
		applyData(language);
	}
	
	/**
	 * The link starts hidden; clicking it hides it again and calls refresh, and reloadView shows
	 * it again only when the change reports that a forced compare is possible.
	 */
	private Control createForceCompareLink (final Composite parent)
	{
		forceCompareLink=new Link(parent,SWT.NONE);
		Geometry.applyLinkStyle(forceCompareLink);
		forceCompareLink.setText("<a>"+Texts.adjust("Force Compare", TextCategory.label, parent)+"</a>");
		WidgetUtil.prepare(forceCompareLink);
		forceCompareLink.setVisible(false);
		forceCompareLink.addListener(SWT.Selection, event -> {
			log.debug("Clicked Force Compare link");
			forceCompareLink.setVisible(false);
			refresh();
		});
		return forceCompareLink;
	}
	
	/**
	 * In unified mode a negative primary line is clamped to 0 before its line infos are read; side
	 * by side it only passes the optional file line and Y on.
	 */
	private void scrollToLine (@Nullable final Integer fileLine, @Nullable final Integer y)
	{
		if (diffModel==null) return;
		
		final Control control = splitPane.getActiveControl();
		if (control==unifiedControl)
		{
			final TextModel contents = diffModel.getUnified();
			final int refLine = Math.max(0,contents.getLine(SplitDiffPane.CARET_KEY));
			final java.util.List lineInfos = contents.getLineInfos(refLine);
			unifiedPane.scrollTo(refLine, fileLine, y, lineInfos);
		}
		else if (control==sideBySideControl)
		{
			sideBySidePane.scrollTo(fileLine,y);
		}
	}

	private void applyNavigationSettings ()
	{
		final ViewportMetrics options = getDiffSettings().getNavigationSettings();
		unifiedPane.setNavigationSettings(options);
		leftPane.setNavigationSettings(options);
		rightPane.setNavigationSettings(options);
		changeNavigator.setNavigationSettings(options);
	}
	
	/**
	 * Builds one overlay highlight per diff range, pairing the left and right pane ranges; each
	 * pane gets its own wrap flag first. Fill and frame follow the change kind, and any kind other
	 * than modified or added must be removed, as the Check requires. The overlay width is then set
	 * from the two wrap flags.
	 */
	private void updateColors (final DiffSpanModel left, final DiffSpanModel right, final List ranges)
	{
		final java.util.List<ChangeHighlight> colors = new ArrayList<ChangeHighlight>();
		
		final boolean wrapLeft=left.isWrapped();
		final boolean wrapRight=right.isWrapped();
		
		for (final Object element: ranges)
		{
			final DiffRange range = (DiffRange)element;
			final HighlightRange fromRangesLeft = leftPane.getHighlightRange(range, wrapLeft, wrapRight);
			final HighlightRange fromRangesRight = rightPane.getHighlightRange(range, wrapRight, wrapLeft);
			
			final ChangeKind changeKind = AbstractTextPane.classifyChange(range,Check.notNull(diffModel));
			
			final Color fill;
			final Color frame;
			if (changeKind==ChangeKind.modified)
			{
				fill=diffColors.modifiedFill(true);
				frame=diffColors.modifiedFrame();
			}
			else if (changeKind==ChangeKind.added)
			{
				fill=diffColors.addedFill(true);
				frame=diffColors.addedFrame();
			}
			else
			{
				Check.isTrue(changeKind==ChangeKind.removed);
				fill=diffColors.removedFill(true);
				frame=diffColors.removedFrame();
			}
			
			colors.add(new ChangeHighlight(fill,frame,fromRangesLeft,fromRangesRight));
		}
		
		overlayCanvas.setHighlights(colors);
		updateOverlayWidth(wrapLeft, wrapRight, overlayCanvas);
	}
	
	/**
	 * The new font goes to every pane before the old font and the holder's font are disposed, so
	 * no pane is left using a disposed font. A null argument, as on dispose, just releases both.
	 */
	private void applyFont (@Nullable final Font font)
	{
		final Font oldFont=this.font;
		final Font moveFont=(Font)fontHolder.get();
		this.font = font;
		fontHolder.set(null);
		
		unifiedPane.setViewFont(font);
		leftPane.setViewFont(font);
		rightPane.setViewFont(font);
		changeNavigator.setViewFont(font);
		
		if (oldFont!=null) oldFont.dispose();
		if (moveFont!=null) moveFont.dispose();
	}
	
	/**
	 * Actions from the callbacks are stored by id in optionHandlers. Deferred tasks read
	 * deferredRunner at call time, falling back to immediateRunner, so a later setDeferredRunner
	 * takes effect.
	 */
	private void registerCallbacks (final ContextCallbacks callbacks)
	{
		callbacks.init(
				(Consumer<Action2>) action -> optionHandlers.put(action.getId(),action),
				(Consumer<Runnable>) runnable -> Fallback.orDefault(deferredRunner, immediateRunner).accept(runnable)
		);
	}
	
	/**
	 * With a selection in the unified text, it offers copying the left or right selection when the
	 * caption is non-empty. Without one, it offers text, change and block items only when the
	 * column hits a left or right segment; left segments use the deferred runner. Copy and the
	 * subclass hook are always added.
	 */
	private void buildContextMenu (final int x, final ActionSink sink, @Nullable final ContextCallbacks callbacks)
	{
		if (diffModel!=null && callbacks!=null)
		{
			final boolean selection = unifiedPane.getText().getSelectionRange().y>0;
			
			if (selection)
			{
				final String selectedLeft = copyState.leftSelectionCaption();
				if (selectedLeft.length()>0)
				{
					addCopyItem(selectedLeft,CopyKind.LEFT_SELECTION,immediateRunner,callbacks.unifiedSelectionAction(false), sink);
				}
				final String selectedRight = copyState.rightSelectionCaption();
				if (selectedRight.length()>0)
				{
					addCopyItem(selectedRight,CopyKind.RIGHT_SELECTION,deferredRunner,callbacks.unifiedSelectionAction(true), sink);
				}
				sink.addSeparator();
			}
			else
			{
				final LineSide side = diffModel.getUnified().getSegment(x);
				if (side==LineSide.left || side==LineSide.right)
				{
					final boolean onLeft = side==LineSide.left;
					copyState.setFromLeft(onLeft);
					final Consumer<Runnable> runner = (onLeft ? deferredRunner : immediateRunner);
					addCopyItem(copyState.textCaption(), onLeft ? CopyKind.LEFT_TEXT : CopyKind.LEFT_CHANGE, runner, callbacks.unifiedTextAction(x,true,true), sink);
					addCopyItem(copyState.changeCaption(), onLeft ? CopyKind.RIGHT_TEXT : CopyKind.RIGHT_CHANGE, runner, callbacks.unifiedChangeAction(x,true,true), sink);
					addCopyItem(copyState.blockCaption(), onLeft ? DiffCommands.LEFT_BLOCK : DiffCommands.RIGHT_BLOCK, runner, callbacks.unifiedBlockAction(x,true,true), sink);
					
					sink.addSeparator();
				}
			}
		}
		
		sink.add(new CopyItemAction("Copy", unifiedPane.getCopyRunnable()));
		
		if (diffModel!=null)
		{
			validateMenu(diffModel,x,DiffViewMode.unified, sink);
		}
	}
	
	/**
	 * Copy items appear only when the opposite side has a revision. A moved-block action is
	 * preferred, and the plain block action and caption are used when there is none. Left-pane
	 * items run through the deferred runner.
	 */
	private void buildSideContextMenu (final int x, final boolean side, final ActionSink sink, @Nullable final ContextCallbacks callbacks)
	{
		if (diffModel!=null && callbacks!=null)
		{
			final Side2 paneSide = Side2.fromLeft(side);
			if (diffModel.getRevision(paneSide.getOpposite())!=null)
			{
				copyState.setFromLeft(side);
				final Consumer<Runnable> runner = (side ? deferredRunner : immediateRunner);
				addCopyItem(copyState.textCaption(), side ? CopyKind.LEFT_TEXT : CopyKind.LEFT_CHANGE, runner, callbacks.sideTextAction(x,side), sink);
				addCopyItem(copyState.changeCaption(), side ? CopyKind.RIGHT_TEXT : CopyKind.RIGHT_CHANGE, runner, callbacks.sideChangeAction(x,side), sink);
				addCopyItem(side ? copyState.rightSelectionCaption() : copyState.leftSelectionCaption(), side ? CopyKind.RIGHT_SELECTION : CopyKind.LEFT_SELECTION, runner, callbacks.sideSelectionAction(side), sink);

				Runnable after = callbacks.sideMovedBlockAction(x,side);
				String caption = copyState.movedBlockCaption();
				if (after==null)
				{
					after=callbacks.sideBlockAction(x,side);
					caption=copyState.blockCaption();
				}
				addCopyItem(caption, side ? DiffCommands.LEFT_BLOCK : DiffCommands.RIGHT_BLOCK, runner, after, sink);
				sink.addSeparator();
			}
		}
		
		sink.add(new CopyItemAction("Copy", (side?leftPane:rightPane).getCopyRunnable()));
		
		if (diffModel!=null)
		{
			validateMenu(diffModel,x,side?DiffViewMode.left:DiffViewMode.right, sink);
		}
	}
	
	/**
	 * Takes the key stroke from the handler registered for the event, so optionHandlers must hold
	 * an entry for it.
	 */
	private void addCopyItem (final String caption, final Event2 e, final Consumer<Runnable> runner, @Nullable final Runnable runnable, final ActionSink sink)
	{
		final KeyStroke stroke = ((Action2)optionHandlers.get(e)).getKeyStroke();
		final Action2 appended = new CopyItemAction(caption,runner,runnable);
		appended.setKeyStroke(stroke);
		sink.add(appended);
	}
	
	/**
	 * Counts ranges by kind: an empty left side counts as added, an empty right side as removed,
	 * anything else as changed. Ranges with line counts (0,3), (2,0) and (4,5) give 1 added, 1
	 * removed and 1 changed; a range empty on both sides counts as added.
	 */
	private void updateSummary (final java.util.List<DiffRange> ranges)
	{
		int added=0;
		int removed=0;
		int changed=0;
		
		for (final DiffRange range: ranges)
		{
			final int leftSize=range.getLineCount(Side2.LEFT);
			final int rightSize=range.getLineCount(Side2.RIGHT);
			if (leftSize==0)
			{
				added++;
			}
			else if (rightSize==0)
			{
				removed++;
			}
			else
			{
				changed++;
			}
		}
		summaryBar.update(added,removed,changed);
	}
	
	/**
	 * Returns null when neither view is active.
	 */
	@Nullable
	private TextView createSelection ()
	{
		final Control control = splitPane.getActiveControl();
		if (control==unifiedControl)
		{
			return new StyledTextAdapter(unifiedPane.getText());
		}
		else if (control==sideBySideControl)
		{
			final Side2 side = sideBySidePane.getActiveSide();
			final AbstractTextPane diffPane=sideBySidePane.getTextViewer();
			return new SideSelection(this,diffPane.getText(),side);
		}
		return null;
	}
	
	private void focusActivePane ()
	{
		final Control control = splitPane.getActiveControl();
		if (control==unifiedControl)
		{
			unifiedPane.getText().setFocus();
		}
		else if (control==sideBySideControl)
		{
			sideBySidePane.focus();
		}
	}
	
	// width of the overlay in average characters, wider for each side flag that is set
	private static void updateOverlayWidth (final boolean left, final boolean right, final DiffConnector canvas)
	{
		// The base is 30 characters plus 20 for each wrapped side, so both wrapped gives 70; with
		// 8-pixel characters that is 560 pixels at a fixed height of 64. Layout is requested only
		// when the preferred size actually changes.
		int charCount=30;
		if (left) charCount+=20;
		if (right) charCount+=20;
		
		final int pixels = charCount*Geometry.getCharWidth(canvas);
		final Point size=new Point(pixels,64);
		
		final Point oldSize=WidgetUtil.getPreferredSize(canvas);
		if (size.equals(oldSize)) return;
		
		WidgetUtil.setPreferredSize(canvas,size);
		canvas.requestLayout();
	}
}
