package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A changes pane: the file's changes in the unified changes view, compared by the changes model; or git's unified
 * diff with added, removed and hunk lines coloured; or a message. Contents are read off the UI thread in the tab's
 * task queue; the latest request wins.
 */
final class DiffText {
    /** Reads a diff with the opened repository. */
    interface ChangesReader {
        @NotNull
        String read(@NotNull Repository7 client) throws RepositoryException;
    }

    /** Names the file's change with the opened repository: what the changes model compares. */
    interface SourceReader {
        @NotNull
        ChangeSource read(@NotNull Repository7 client) throws RepositoryException;
    }

    private final RepoService repoService;
    private final TaskQueue queue;
    private final DisposableTarget target;
    private final Composite pane;
    private final StackLayout stack = new StackLayout();
    private final StyledText text;
    private final UnifiedChangesView changes;
    private final Control changesControl;
    private final ViewSession session = new ViewSession(CompareOptions.DEFAULT_OPTIONS, false);
    private final TreeState fileTypes = new TreeState(List.of());
    private final AtomicInteger generation = new AtomicInteger();
    /** The changes model of the shown file, made with the first file's repository; read and written in the queue. */
    private volatile InnerChangesModel model;

    DiffText(@NotNull Composite parent, @NotNull RepoService repoService, @NotNull TaskQueue queue, @NotNull DisposableTarget target) {
        this.repoService = repoService;
        this.queue = queue;
        this.target = target;
        pane = new Composite(parent, SWT.NONE);
        pane.setLayout(stack);
        text = new StyledText(pane, SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
        text.setFont(Cleanup.getTheme().getTextFont());
        final ColorScheme2 colors = new ColorScheme2(pane.getDisplay());
        changes = UnifiedChangesView.create(colors, new Settings2(), new LazyRef(), pane, this::expand);
        changes.setFont(Cleanup.getTheme().getTextFont());
        changesControl = changes.getTextWidget().getParent();
        showControl(text);
    }

    @NotNull
    Control getControl() {
        return pane;
    }

    /** The text the pane shows: the message or git diff, else the changes view's text. */
    @NotNull
    StyledText getText() {
        return stack.topControl == text ? text : changes.getTextWidget();
    }

    void showMessage(@NotNull String message) {
        generation.incrementAndGet();
        setMessage(message);
    }

    /** Compares the file's two versions with the changes model in the queue and shows them in the changes view. */
    void showFile(@NotNull ConversationRef repository, @NotNull String name, @NotNull SourceReader reader) {
        final int request = generation.incrementAndGet();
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
                    changesModel.saveContent(hunk, source, cache, ExtraData.EMPTY, null, token, client.getConfig(), client, false);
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
        return stack.topControl == changesControl && changes.navigateChange(forward);
    }

    @NotNull
    private InnerChangesModel modelFor(@NotNull Repository7 client) throws RepositoryException {
        InnerChangesModel changesModel = model;
        if (changesModel == null) {
            changesModel = InnerChangesModel.create(List.of(), client.getConfig().getConfig(), session, fileTypes,
                    () -> target.executeInEdt(owner -> showModel(null)), Tracer.noOp);
            model = changesModel;
        }
        return changesModel;
    }

    /** Shows the model's current change; a null name keeps the view as it is when the model has none. */
    private void showModel(@Nullable String name) {
        final InnerChangesModel changesModel = model;
        final ChangeRef change = changesModel != null ? changesModel.getChange() : null;
        if (pane.isDisposed() || change == null && name == null) {
            return;
        }
        if (change == null) {
            setMessage("No changes in " + name);
            return;
        }
        changes.setFile(change, change.getLines(true), false, false);
        showControl(changesControl);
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

    private void showControl(@NotNull Control control) {
        if (stack.topControl != control) {
            stack.topControl = control;
            pane.layout();
        }
    }

    /** Reads the changes in the queue and shows them; "No changes in <name>" when git reports none. */
    void showChanges(@NotNull ConversationRef repository, @NotNull String name, @NotNull ChangesReader reader) {
        final int request = generation.incrementAndGet();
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
                String diff;
                try (Repository7 client = repoService.openRepository(repository)) {
                    diff = reader.read(client);
                } catch (RepositoryException e) {
                    final String details = e.getUserDetails();
                    final String message = details != null && !details.isEmpty() ? details : String.valueOf(e.getMessage());
                    show(request, () -> setMessage(message));
                    return;
                }
                final String changes = diff;
                show(request, () -> {
                    if (changes.isEmpty()) {
                        setMessage("No changes in " + name);
                    } else {
                        setDiff(changes);
                    }
                });
            }
        });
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

    private void setDiff(@NotNull String diff) {
        if (text.isDisposed()) {
            return;
        }
        final List<StyleRange> ranges = new ArrayList<>();
        int offset = 0;
        for (String line : diff.split("\n", -1)) {
            final Color color = colorOf(line);
            if (color != null && !line.isEmpty()) {
                ranges.add(new StyleRange(offset, line.length(), color, null));
            }
            offset += line.length() + 1;
        }
        text.setText(diff);
        text.setStyleRanges(ranges.toArray(new StyleRange[0]));
        text.setTopIndex(0);
        showControl(text);
    }

    private Color colorOf(@NotNull String line) {
        if (line.startsWith("+++") || line.startsWith("---") || line.startsWith("diff ") || line.startsWith("index ")) {
            return text.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
        }
        if (line.startsWith("@@")) {
            return text.getDisplay().getSystemColor(SWT.COLOR_DARK_CYAN);
        }
        if (line.startsWith("+")) {
            return text.getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN);
        }
        if (line.startsWith("-")) {
            return text.getDisplay().getSystemColor(SWT.COLOR_DARK_RED);
        }
        return null;
    }

    /** The context menu offers the window's actions with these ids, in groups. */
    void setContextMenu(@NotNull MenuContext context, @NotNull Event2[][] menu) {
        text.addListener(SWT.MenuDetect, e -> ContextMenus.show(sink -> addActions(context, menu, sink), e.x, e.y, text));
        changes.setHighlightProvider((line, remoteLine, sink) -> addActions(context, menu, sink));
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
