package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.miratra.norterex.AppContext;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/**
 * Carries out drops of refs in a branch pane: refs of the shown repository dropped onto its current branch are merged
 * into it ("git merge"), after the user confirmed it and the pre-command check (such as a clean working tree) passed.
 */
final class ItemExecutor {
    private final @NotNull Control control;
    private final @NotNull AppContext app;
    private final @NotNull ItemLookup check;

    ItemExecutor(@NotNull Control control, @NotNull AppContext app, @NotNull ItemLookup check) {
        this.control = control;
        this.app = app;
        this.check = check;
    }

    /** Whether a ref may be dragged: branches, tags and HEAD. */
    boolean accepts(@NotNull BranchRef2 ref) {
        return ref.isBranch() || ref.isTag() || ref.isHead();
    }

    /** The dragged refs that can be dropped onto the target: other refs of the shown repository, onto its current branch. */
    @NotNull
    List<DragItem> filterApplicable(@NotNull List<?> items, @NotNull DragTarget target, @NotNull RepoEvent event,
                                    @NotNull FileViewState details) {
        List<DragItem> applicable = new ArrayList<>();
        if (!target.isCurrent() || !sameRepository(target.getRepository(), event.getRepository())) {
            return applicable;
        }
        for (Object item : items) {
            if (item instanceof DragItemFactory.RefDragItem dragged && dragged.ref() != null && !dragged.ref().equals(target.getRef())
                && dragged.repository() != null && sameRepository(dragged.repository(), target.getRepository())) {
                applicable.add(dragged);
            }
        }
        return applicable;
    }

    /** Asks whether to merge the dropped refs into the current branch and merges them in the background. */
    void execute(@NotNull List<?> droppable) {
        List<DragItemFactory.RefDragItem> items = new ArrayList<>();
        for (Object item : droppable) {
            items.add((DragItemFactory.RefDragItem) item);
        }
        if (items.isEmpty() || control.isDisposed()) {
            return;
        }
        ConversationRef repository = Check.notNull(items.getFirst().repository());
        String names = items.stream().map(item -> Check.notNull(item.ref()).getDisplayName()).collect(Collectors.joining("', '"));
        BranchRef2 current = repository.getBranch();
        String into = current != null ? "'" + current.getDisplayName() + "'" : "HEAD";
        ErrorReporter reporter = Cleanup.getErrorReporter();
        new ConfirmDialog("sgBranchesDropMerge", "Merge", "Do you want to merge '" + names + "' into " + into + "?",
                          "The commits of '" + names + "' are merged into the current branch " + into + ".", "Merge", false, reporter)
            .show(option -> {
                if (option == ConfirmDialog.CONFIRMED) {
                    app.getExecutor().execute(() -> merge(repository, items, reporter));
                }
            });
    }

    private void merge(@NotNull ConversationRef repository, @NotNull List<DragItemFactory.RefDragItem> items, @NotNull ErrorReporter reporter) {
        List<String> arguments = new ArrayList<>(List.of("merge"));
        for (DragItemFactory.RefDragItem item : items) {
            arguments.add(Check.notNull(item.ref()).getShortName());
        }
        try (Repository7 environment = RepoService.createClientFactory(app).createClientEnvironment(repository)) {
            check.check("Merge", environment);
            environment.run(CommandOutput.NULL, CancelToken.NONE, arguments.toArray(new String[0]));
        } catch (RepositoryException e) {
            ErrorDialogs.showError("sgBranchesDropMergeFailed", "Merge", "The merge failed.", e.getMessage(), false, reporter);
        }
    }

    private static boolean sameRepository(@NotNull ConversationRef repository1, @NotNull ConversationRef repository2) {
        return repository1.getRepoDir().equals(repository2.getRepoDir());
    }
}
