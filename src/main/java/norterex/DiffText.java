package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/**
 * Read-only text of a changes pane: git's unified diff with added, removed and hunk lines coloured, or a message.
 * The diff is read off the UI thread in the tab's task queue; the latest request wins.
 */
final class DiffText {
    /** Reads a diff with the opened repository. */
    interface ChangesReader {
        @NotNull
        String read(@NotNull Repository7 client) throws RepositoryException;
    }

    private final RepoService repoService;
    private final TaskQueue queue;
    private final DisposableTarget target;
    private final StyledText text;
    private final AtomicInteger generation = new AtomicInteger();

    DiffText(@NotNull Composite parent, @NotNull RepoService repoService, @NotNull TaskQueue queue, @NotNull DisposableTarget target) {
        this.repoService = repoService;
        this.queue = queue;
        this.target = target;
        text = new StyledText(parent, SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
        text.setFont(Cleanup.getTheme().getTextFont());
    }

    @NotNull
    Control getControl() {
        return text;
    }

    void showMessage(@NotNull String message) {
        generation.incrementAndGet();
        setMessage(message);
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
        text.addListener(SWT.MenuDetect, e -> ContextMenus.show(sink -> {
            for (Event2[] group : menu) {
                sink.addSeparator();
                for (Event2 id : group) {
                    final Action2 action = context.getAction(id);
                    if (action != null && action.isVisible()) {
                        sink.add(action);
                    }
                }
            }
        }, e.x, e.y, text));
    }

    void dispose() {
        generation.incrementAndGet();
        text.dispose();
    }
}
