package norterex;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A changes pane: the file's changes in the unified changes view, compared by the changes model; or a message.
 * Contents are read off the UI thread in the tab's task queue; the latest request wins.
 */
final class DiffText implements IgnoreWhitespaceHolder {
    /** Names the file's change with the opened repository: what the changes model compares. */
    interface SourceReader {
        @NotNull
        ChangeSource read(@NotNull Repository7 client) throws RepositoryException;
    }

    private static final com.miratra.q.core.prop.BooleanProp imageSupportProp = new ImageSupportProp();
    private static final com.miratra.q.core.prop.StringProperty imageExtensionsProp = new ImageExtensionsProp();
    private static final com.miratra.q.core.prop.BooleanProp autoResetIgnoreWhitespaceProp = new AutoResetIgnoreWhitespaceProp();
    /** The default compare options, ignoring whitespace changes. */
    /** The changes view's stored choice of the unified view over side by side. */
    private static final String UNIFIED_KEY = "changesView.unified";
    private static final CompareOptions IGNORE_WHITESPACE = new CompareOptions(WhitespaceIgnoreMode.all, false, false, false, WordDiffMode.SYNTAX, new DiffOptions2(true));

    private final RepoService repoService;
    private final TaskQueue queue;
    private final DisposableTarget target;
    private final Composite pane;
    private final StackLayout stack = new StackLayout();
    private final StyledText text;
    private final UnifiedChangesView changes;
    private final Control changesControl;
    /** The side-by-side changes pane, shown instead of the unified view when so chosen. */
    private final SplitDiffPaneImpl sideBySide;
    /** The change last shown, to show it again in the other view. */
    @Nullable
    private ChangeRef shownChange;
    /** The image diff, shown for an image file instead of the changes view. */
    private final ImageDiffContainer images;
    /** The compare settings the changes model is made with; a new one (and model) when whitespace is ignored or not. */
    private volatile ViewSession session = new ViewSession(CompareOptions.DEFAULT_OPTIONS, false);
    /** Which language a file has, for its syntax colours. */
    private final TreeState fileTypes = TreeState.defaults();
    private final AtomicInteger generation = new AtomicInteger();
    /** The changes model of the shown file, made with the first file's repository; read and written in the queue. */
    private volatile InnerChangesModel model;
    /** The file the changes view shows (or is about to show), to compare again; null for a message. */
    @Nullable
    private Runnable shownFile;
    /** The name of the file last asked for, to tell another file's selection from a new compare of the same one. */
    @Nullable
    private String shownName;
    // the view's own choice over AutoResetIgnoreWhitespaceProp; null: the property decides
    @Nullable
    private Boolean autoReset;
    /** Compares the shown file again with no size limit; null when it was compared so. */
    @Nullable
    private Runnable forceCompare;
    /** The changes view, which shows the changes; its panes are changes and sideBySide. */
    private final FileChangesView view;
    /** The pane's items at the end of the changes view's context menu. */
    private java.util.function.Consumer<ActionSink> menuItems = this::addViewActions;
    /** The ids of the change steps: the compare window's navigation ids (CompareActionSetup.PREVIOUS_DIFF/NEXT_DIFF). */
    static final Event2 PREVIOUS_CHANGE = Event2.of("goto-previous-diff");
    static final Event2 NEXT_CHANGE = Event2.of("goto-next-diff");
    private final Action2 previousChange = viewAction("Previous Change", KeyStroke.of(SWT.SHIFT, SWT.F6), PREVIOUS_CHANGE, () -> navigateChange(false));
    private final Action2 nextChange = viewAction("Next Change", KeyStroke.of(0, SWT.F6), NEXT_CHANGE, () -> navigateChange(true));
    /** The repository of the file last asked for (with shownName), for the caret's line of that file. */
    @Nullable
    private ConversationRef shownRepository;

    DiffText(@NotNull Composite parent, @NotNull RepoService repoService, @NotNull TaskQueue queue, @NotNull DisposableTarget target) {
        this.repoService = repoService;
        this.queue = queue;
        this.target = target;
        pane = new Composite(parent, SWT.NONE);
        pane.setLayout(stack);
        text = new StyledText(pane, SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
        text.setFont(Cleanup.getTheme().getTextFont());
        final Composite changesPane = new Composite(pane, SWT.NONE);
        final GridLayout layout = new GridLayout();
        layout.marginWidth = layout.marginHeight = layout.verticalSpacing = 0;
        changesPane.setLayout(layout);
        // the changes view shows the changes: unified or side by side, with its status row below
        view = new FileChangesView(session, repoService.getConfigStore(), () -> runIfSet(shownFile), () -> runIfSet(forceCompare),
                sink -> menuItems.accept(sink));
        view.createView(changesPane).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        view.createContent(changesPane).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // the view's actions by id, with the shortcuts its options have; the status row's tool bar shows its toggles
        final ActionRegistry registry = new ActionRegistry();
        ChangesViewBase.registerOptions("Changes View", registry);
        final ActionBinder actions = new ActionBinder(new AcceleratorRegistry(registry));
        view.registerKeyBindings(actions.getKeymapTarget(), actions.getCompareContext(), repoService.getErrorReporter());
        view.buildToolbar(actions, toolbar -> {
        });
        changes = view.unifiedPane;
        sideBySide = (SplitDiffPaneImpl) view.sideBySidePane;
        changes.setFont(Cleanup.getTheme().getTextFont());
        for (Side2 side : new Side2[]{Side2.LEFT, Side2.RIGHT}) {
            sideBySide.getSide(side).setFont(Cleanup.getTheme().getTextFont());
        }
        showUnified(isUnified());
        changesControl = changesPane;
        images = new ImageDiffContainer(repoService.getConfigStore(), pane);
        for (AbstractTextPane view : new AbstractTextPane[]{changes, sideBySide.getSide(Side2.LEFT), sideBySide.getSide(Side2.RIGHT)}) {
            view.getTextWidget().addListener(SWT.KeyDown, e -> {
                for (Action2 action : new Action2[]{previousChange, nextChange}) {
                    // the shortcut is the one registered for the action's id (none when the user cleared it)
                    if (action.getKeyStroke() != null && action.getKeyStroke().matches(e)) {
                        action.run();
                    }
                }
            });
        }
        showControl(text);
    }

    @NotNull
    Control getControl() {
        return pane;
    }

    /** The text the pane shows: the message, else the changes view's text. */
    @NotNull
    StyledText getText() {
        return stack.topControl == text ? text : isUnified() ? changes.getTextWidget() : sideBySide.getSide(Side2.RIGHT).getTextWidget();
    }

    void showMessage(@NotNull String message) {
        generation.incrementAndGet();
        shownFile = null;
        setMessage(message);
    }

    /** Compares the file's two versions with the changes model in the queue and shows them in the changes view. */
    void showFile(@NotNull ConversationRef repository, @NotNull String name, @NotNull SourceReader reader) {
        // Ignore Whitespace is reset when the file selection changes, if so set; else it is remembered
        if (!name.equals(shownName) && isAutoResetEnabled()) {
            useSession(false);
        }
        shownName = name;
        shownRepository = repository;
        showFile(repository, name, reader, false);
    }

    private void showFile(@NotNull ConversationRef repository, @NotNull String name, @NotNull SourceReader reader, boolean force) {
        final int request = generation.incrementAndGet();
        shownFile = () -> showFile(repository, name, reader, force);
        forceCompare = force ? null : () -> showFile(repository, name, reader, true);
        queue.submit(new QueuedTask() {
            @Override
            public String getName() {
                return "Changes of " + name;
            }

            @Override
            public void run(@NotNull CancelToken token) {
                if (token.isCancelled() || generation.get() != request) {
                    return;
                }
                try (Repository7 client = repoService.openRepository(repository)) {
                    final ChangeSource source = reader.read(client);
                    final InnerChangesModel changesModel = modelFor(client);
                    final CacheSession cache = changesModel.createCacheSession(source.createEmptyState(), session.getCompareOptions(), fileTypes);
                    final StageHunk hunk = source.createHunk(client.getCatFilterAccess(2), false, false);
                    final ImageDiffInput imageInput = readImages(name, hunk);
                    if (imageInput != null) {
                        show(request, () -> showImages(imageInput));
                        return;
                    }
                    changesModel.saveContent(hunk, source, cache, ExtraData.EMPTY, fileTypes.languageFor(name.substring(name.lastIndexOf('/') + 1)),
                            token, client.getConfig(), client, force);
                } catch (RepositoryException | IOException | CancellationException2 e) {
                    final String message = e instanceof RepositoryException re && re.getUserDetails() != null && !re.getUserDetails().isEmpty()
                            ? re.getUserDetails() : String.valueOf(e.getMessage());
                    show(request, () -> setMessage(message));
                    return;
                }
                show(request, () -> showModel(name));
            }
        });
    }

    /** Moves to the next or previous change of the shown file; false when there is none in that direction. */
    boolean navigateChange(boolean forward) {
        return stack.topControl == changesControl && (isUnified() ? changes.navigateChange(forward) : sideBySide.gotoChange(forward));
    }

    /** The view's change steps (Previous/Next Change), which the panes beside it share. */
    @NotNull
    List<Action2> getActions() {
        return List.of(previousChange, nextChange);
    }

    /**
     * The line of the file (1-based) the changes view's caret is on while it shows the file the key names: the nearest
     * view line that stands for a line of the file, below first; else null.
     */
    @Nullable
    Integer findLine(@NotNull TreeKey key) {
        final ConversationRef repository = shownRepository;
        if (stack.topControl != changesControl || repository == null || shownName == null
            || !repository.getPath().equals(key.getReader().getPath()) || !shownName.equals(key.getPath().toString())) {
            return null;
        }
        final AbstractTextPane view = isUnified() ? changes : sideBySide.getSide(Side2.RIGHT);
        final int caret = view.getCurrentLine();
        final int count = view.getTextWidget().getLineCount();
        for (int radius = 0; radius < count; radius++) {
            for (int line : new int[]{caret + radius, caret - radius}) {
                final int index = line >= 0 && line < count ? view.getDiffIndex(line) : -1;
                if (index >= 0) {
                    return index + 1;
                }
            }
        }
        return null;
    }

    @Override
    public boolean isIgnoreWhitespace() {
        return session.getCompareOptions().isWhitespaceIgnored();
    }

    /** Compares the shown file again, ignoring whitespace changes or not. */
    @Override
    public void setIgnoreWhitespace(boolean ignore) {
        if (ignore == isIgnoreWhitespace()) {
            return;
        }
        useSession(ignore);
        final Runnable file = shownFile;
        if (file != null) {
            file.run();
        }
    }

    @Override
    public boolean isAutoResetEnabled() {
        return autoReset != null ? autoReset : autoResetIgnoreWhitespaceProp.get();
    }

    @Override
    public void setAutoReset(boolean enabled) {
        autoReset = enabled;
    }

    /** Compares from now on ignoring whitespace changes or not, with a new changes model. */
    private void useSession(boolean ignoreWhitespace) {
        if (ignoreWhitespace == isIgnoreWhitespace()) {
            return;
        }
        session = new ViewSession(ignoreWhitespace ? IGNORE_WHITESPACE : CompareOptions.DEFAULT_OPTIONS, false);
        final InnerChangesModel changesModel = model;
        model = null;
        if (changesModel != null) {
            changesModel.clearCache();
        }
    }

    /** The view's own items: move between the changes, ignore whitespace. */
    private void addViewActions(@NotNull ActionSink sink) {
        final boolean shown = stack.topControl == changesControl;
        previousChange.setEnabled(shown);
        nextChange.setEnabled(shown);
        final Action2 ignoreWhitespace = isIgnoreWhitespace() ? new ToggleOffAction(this) : new ToggleOnAction(this);
        ignoreWhitespace.setText("Ignore Whitespace");
        ignoreWhitespace.setCheckable(true);
        ignoreWhitespace.setChecked(isIgnoreWhitespace());
        ignoreWhitespace.setEnabled(shown);
        sink.addSeparator();
        sink.add(previousChange);
        sink.add(nextChange);
        final boolean unified = isUnified();
        final Action2 sideBySideItem = Action2.create("Side by Side", () -> setUnified(!unified));
        sideBySideItem.setCheckable(true);
        sideBySideItem.setChecked(!unified);
        sideBySideItem.setEnabled(shown);
        sink.addSeparator();
        sink.add(ignoreWhitespace);
        sink.add(sideBySideItem);
    }

    /** Whether the changes show in the unified view (else side by side): the changes view's stored choice. */
    private boolean isUnified() {
        return repoService.getConfigStore().getBoolean(UNIFIED_KEY, true);
    }

    /** Stores the choice and shows the file's changes in the chosen view. */
    private void setUnified(boolean unified) {
        repoService.getConfigStore().setBoolean(UNIFIED_KEY, unified);
        showUnified(unified);
        final ChangeRef change = shownChange;
        if (change != null) {
            showChange(change);
        }
    }

    private void showUnified(boolean unified) {
        if (view.isUnified() != unified || !view.hasActiveView()) {
            view.showControl(unified ? view.unifiedControl : sideBySide.getControl());
        }
    }

    /** Shows the change in the chosen view. */
    private void showChange(@NotNull ChangeRef change) {
        shownChange = change;
        // the choice may have been made in the other pane
        showUnified(isUnified());
        // the view shows the model's current change
        view.diffSource = model;
        view.updateView();
    }

    @NotNull
    private static Action2 viewAction(@NotNull String text, @NotNull KeyStroke key, @NotNull Event2 id, @NotNull Runnable run) {
        final Action2 action = Action2.create(text, run);
        action.setKeyStroke(key);
        action.bindTo(id);
        return action;
    }

    @NotNull
    private InnerChangesModel modelFor(@NotNull Repository7 client) throws RepositoryException {
        InnerChangesModel changesModel = model;
        if (changesModel == null) {
            // the labels the panes mark lines with (the side-by-side pane's caret)
            changesModel = InnerChangesModel.create((List) List.of(SplitDiffPane.CARET_KEY), client.getConfig().getConfig(), session, fileTypes,
                    () -> target.executeInEdt(owner -> showModel(null)), Tracer.noOp);
            model = changesModel;
        }
        return changesModel;
    }

    /** Shows the model's current change; a null name keeps the view as it is when the model has none. */
    private void showModel(@Nullable String name) {
        final InnerChangesModel changesModel = model;
        final ChangeRef change = changesModel != null ? changesModel.getChange() : null;
        // a late update of the model (name null) does not replace a message shown since (no file shown)
        if (pane.isDisposed() || change == null && name == null || name == null && (stack.topControl == images.getControl() || shownFile == null)) {
            return;
        }
        if (change == null) {
            setMessage("No changes in " + name);
            return;
        }
        showChange(change);
        showControl(changesControl);
    }

    /** Both versions of an image file as the image diff shows them; null when the file is no image or neither side loads as one. */
    @Nullable
    private static ImageDiffInput readImages(@NotNull String name, @NotNull StageHunk hunk) throws IOException, RepositoryException {
        if (!isImageFile(name)) {
            return null;
        }
        final LoadedImage left = hunk.leftView != null ? (LoadedImage) hunk.leftView.read(LoadedImage::load) : null;
        final LoadedImage right = hunk.rightView != null ? (LoadedImage) hunk.rightView.read(LoadedImage::load) : null;
        return left == null && right == null ? null : new ImageDiffInput(name, left, right);
    }

    /** The changes view's rule: image support on and the name's extension one of the image extensions. */
    private static boolean isImageFile(@NotNull String name) {
        final String ext = NameUtils.getExtension(name.toLowerCase(Locale.ROOT));
        return imageSupportProp.getValue() && ext != null && List.of(imageExtensionsProp.getString().split(", ")).contains(ext);
    }

    private void showImages(@NotNull ImageDiffInput input) {
        if (pane.isDisposed()) {
            return;
        }
        images.setInput(input);
        showControl(images.getControl());
    }

    /** Shows the hidden lines the view asks for (a gap between change blocks). */
    private void expand(@NotNull ExpandTarget lines) {
        final InnerChangesModel changesModel = model;
        final ChangeRef change = changesModel != null ? changesModel.getChange() : null;
        if (change == null || !changesModel.apply(change, DiffViewMode.unified, lines.start, lines.end)) {
            Cleanup.beep();
            return;
        }
        showModel(null);
    }

    private static void runIfSet(@Nullable Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }

    private void showControl(@NotNull Control control) {
        if (stack.topControl != control) {
            stack.topControl = control;
            pane.layout();
        }
    }

    private void show(int request, @NotNull Runnable update) {
        target.executeInEdt(owner -> {
            if (generation.get() == request) {
                update.run();
            }
        });
    }

    private void setMessage(@NotNull String message) {
        if (text.isDisposed()) {
            return;
        }
        text.setText(message);
        text.setStyleRanges(new StyleRange[0]);
        showControl(text);
    }

    /** The context menu offers the window's actions with these ids, in groups. */
    void setContextMenu(@NotNull MenuContext context, @NotNull Event2[][] menu) {
        text.addListener(SWT.MenuDetect, e -> ContextMenus.show(sink -> addActions(context, menu, sink), e.x, e.y, text));
        // the changes view's context menu ends with them (FileChangesView.validateMenu)
        menuItems = sink -> {
            addActions(context, menu, sink);
            addViewActions(sink);
        };
    }

    private static void addActions(@NotNull MenuContext context, @NotNull Event2[][] menu, @NotNull ActionSink sink) {
        for (Event2[] group : menu) {
            sink.addSeparator();
            for (Event2 id : group) {
                final Action2 action = context.getAction(id);
                if (action != null && action.isVisible()) {
                    sink.add(action);
                }
            }
        }
    }

    void dispose() {
        generation.incrementAndGet();
        final InnerChangesModel changesModel = model;
        if (changesModel != null) {
            changesModel.clearCache();
        }
        pane.dispose();
    }
}
